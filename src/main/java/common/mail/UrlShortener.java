/*
 * Stores long URLs under short hexadecimal codes in the shorturls table and resolves codes back to
 * URLs. shorten derives a code from the URL's hash and lengthens it until it is free or already
 * holds the same URL.
 */
package common.mail;

import common.Util;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import java.util.Random;

import modules.cup.iface.Cup;

import org.apache.commons.lang.StringUtils;

public class UrlShortener {

	@NoCup
	@Taint(Taints.log)
	private static final Query query_add_shorturl = new Query(UrlShortener.class, 1,
			"SELECT addshorturl(0, '%s', '%s')");

	@NoCup
	@Cached(Taints.log)
	private static final Query query_shorturl = new Query(UrlShortener.class, 2,
			"SELECT url FROM shorturls WHERE code = '%s'");

	@NoCup
	@Cached(Taints.log)
	private static final Query query_shorturl_andvisit = new Query(UrlShortener.class, 3,
			"SELECT lookupAndVisitShortUrl(0,'%s')");

	public static String getCode(String url) {
		// Hex of String.hashCode, so at most eight characters; a hash of -1 gives 'ffffffff'.
		return Integer.toHexString(url.hashCode());
	}

	/**
	 * Links already under the site's /s/ path come back unchanged. If the code already maps to
	 * this URL, nothing is stored.
	 */
	public static String shorten(String url) {
		final String domain = Cup.Environment.getCurrent().websiteDomain();
		if (url.startsWith("http://" + domain + "/s/")) {
			return url;
		}

		String code = getCode(url);
		String existing = lookup(code);
		if (StringUtils.isEmpty(existing)) {
			query_add_shorturl.runQuery(code, url);
		} else if (!Util.equals(existing, url)) {
			// For example, if code '1a2b' is held by another URL, a random hex number is appended
			// and the longer code is looked up again.
			final Random r = new Random();
			// extend the code until it is free or already maps to this url
			while (!StringUtils.isEmpty(existing) && !Util.equals(existing, url)) {
				code = code + Integer.toHexString(r.nextInt());
				existing = lookup(code);
			}
			query_add_shorturl.runQuery(code, url);
		}
		return "http://" + domain + "/s/" + code;
	}

	public static String lookup(String code) {
		return query_shorturl.getValue(code);
	}

	public static String lookupAndVisit(String code) {
		// 'abc!x' resolves 'abc' and returns its URL with '!x' appended; any text after a second
		// '!' is dropped.
		if (code.contains("!")) {
			final String[] parts = code.split("!");
			final String url = query_shorturl_andvisit.getValue(parts[0]);
			return url + "!" + parts[1];
		}

		return query_shorturl_andvisit.getValue(code);
	}

}
