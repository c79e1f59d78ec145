/*
 * Handles opt-out from onboarding mail. getCode derives an integer code for an email address from
 * an HMAC-SHA256 keyed with the master password. The opt-out flag is stored as a setting on the
 * registered user. getUrl builds an unsubscribe link that carries the URL-encoded email and its
 * code. The link's language prefix comes from the user's latest cup, or English when there is
 * none.
 */
package common.mail;

import common.PasswordManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.LanguageImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;

public class OnboardingUnsubscribe {

	/**
	 * For a given master password the code is deterministic. It is the first four digest bytes
	 * read as a big-endian signed int, so it can be negative. A null email is hashed as the text
	 * "null".
	 */
	public static int getCode(String email) {
		String secret = PasswordManager.get(PasswordManager.PasswordDomain.master).getPassword();

		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] digest = mac.doFinal(String.valueOf(email).getBytes(StandardCharsets.UTF_8));
			return ByteBuffer.wrap(digest).getInt();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public enum Settings {
		OnboardingUnsubscribed,
	}

	/**
	 * Does nothing for an address that has no user.
	 */
	public static void unsubscribe(String email) {
		// only registered users have settings
		User user = UserImpl.getUser(email);
		if (user != null) {
			user.getSetting(Settings.OnboardingUnsubscribed).set(true);
		}
	}

	public static void resubscribe(String email) {
		// only registered users have settings
		User user = UserImpl.getUser(email);
		if (user != null) {
			user.getSetting(Settings.OnboardingUnsubscribed).set(false);
		}
	}

	public static boolean isUnsubscribed(String email) {
		// only registered users have settings
		User user = UserImpl.getUser(email);
		if (user != null) {
			return user.getSetting(Settings.OnboardingUnsubscribed).isTrue();
		}
		// unknown users count as subscribed
		return false;
	}

	public static String getUrl(User user) {
		int code = getCode(user.getEmail());

		// fetch the most recent cup of the user, to determine the language of the URL to use
		Cup latestCup = CupAdmin.getLatest(user.getEmail()).getCup();
		Language lang;
		// Users with no latest cup get English links.
		if (latestCup == null) {
			lang = LanguageImpl.english();
		} else {
			lang = latestCup.getNation().getDefaultLanguage();
		}

		String email;
		try {
			// The address is URL-encoded so characters such as '+' or '@' survive in the query
			// string.
			email = user.getEmail() == null ? null : URLEncoder.encode(user.getEmail(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		// The language code is the first path segment. %d prints a negative code with its minus
		// sign, for example code=-12345.
		return String.format("https://www.tournament-portal.example/%s/onboarding_unsubscribe?email=%s&code=%d", lang.getCode(), email, code);
	}

}
