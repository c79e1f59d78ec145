/*
 * Tracks which registration referred another: a referral key is the hex form of a registration
 * post's id, read from the ref request parameter or, failing that, a cookie that remembers it for
 * 30 days. setReferrer records the pair in regman.referrals.
 */
package common;

import db.Query;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class Referral {
	
	private static final Query query_insertReferral = new Query(Referral.class, 0, "INSERT INTO regman.referrals (referrerId, referredId) VALUES (%d,%d)");
	
	/**
	 * Example: post id 255 gives key ff.
	 */
	public static String getReferralKey(StandardPostWrapper spw) {
		return Integer.toHexString(spw.getPost().getId());
	}
	
	public static StandardPostWrapper getRegistration(String key) {
		if (!StringUtils.isBlank(key)) {
			// Parsing as base 16 reverses getReferralKey; a key that is not hex throws
			// NumberFormatException, and a post that is not a StandardPostWrapper fails the cast.
			int id = Integer.parseInt(key, 16);
			return (StandardPostWrapper) PostWrapper.byId(id);
		}
		return null;
	}
	
	public static String handleRegistrationFormVisit(WebRequest wr) {
		String key = wr.getParam("ref");
		StandardPostWrapper spw = getRegistration(key);
		if (spw != null) {
			// Only a key that resolves to a registration is stored; 30 days is 2592000 seconds.
			// The cookie branch returns its stored value without resolving it again.
			wr.setCookie("CupManager-Referral-Key", key, (int) TimeUnit.DAYS.toSeconds(30));
			return key;
		} else {
			Cookie c = wr.getCookie("CupManager-Referral-Key");
			if (c != null) {
				return c.getValue();
			}
		}
		return null;
	}

	public static StandardPostWrapper getRegistration(WebRequest wr) {
		StandardPostWrapper spw = Referral.getRegistration(wr.getParam("ref"));
		if (spw == null) {
			Cookie c = wr.getCookie("CupManager-Referral-Key");
			if (c != null) {
				spw = Referral.getRegistration(c.getValue());
			}
		}
		return spw;
	}
	
	public static StandardPostWrapper getReferrer(StandardPostWrapper spw) {
		return null;
		
	}
	
	public static List<StandardPostWrapper> getReferrals(StandardPostWrapper spw) {
		return null;
	}

	public static void setReferrer(RegClubPostWrapper referred, String referralKey) {
		StandardPostWrapper referrer = getRegistration(referralKey);
		query_insertReferral.executeQuery(referrer.getPost(), referred.getPost());
	}

}
