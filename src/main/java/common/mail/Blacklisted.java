/*
 * Static helpers over the blacklisted table that record, check and remove per-cup email blocks,
 * plus a numeric token derived from cup id and email. Emails are compared in lower case, by
 * lower() in SQL and by toLowerCase(Locale.ROOT) on the Java side.
 */
package common.mail;

import common.cache.NoCup;
import common.cache.Taint;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import modules.cup.iface.Cup;

public class Blacklisted {

	/**
	 * The filter's email placeholder takes the first argument, so both lookups pass the lowercased
	 * email first and the cup id second.
	 */
	@NoCup @Filter("email='%s'")
	private static final Query query_isBlacklisted = new Query(Blacklisted.class, 0,
			"SELECT added_at, lower(email) AS email FROM blacklisted WHERE cupId = %d"
	);

	@NoCup
	private static final Query query_getBlacklisted = new Query(Blacklisted.class, 1,
			"SELECT lower(email) FROM blacklisted WHERE cupId = %d"
	);

	@NoCup @Taint
	private static final Query query_blacklist = new Query(Blacklisted.class, 2,
			"SELECT blacklist(0, %d, lower('%s'))"
	);

	@NoCup @Taint
	private static final Query query_unblacklist = new Query(Blacklisted.class, 3,
			"DELETE FROM blacklisted WHERE cupId = %d AND lower(email) = lower('%s')"
	);

	public static Set<String> getBlacklisted(int cupId) {
		DataSet ds = query_getBlacklisted.runQuery(cupId);
		Set<String> blacklisted = new HashSet<String>();

		while (ds.next()) {
			blacklisted.add(ds.getString());
		}

		return blacklisted;
	}

	public static boolean isBlacklisted(int cupId, String email) {
		return query_isBlacklisted.exist(email.toLowerCase(Locale.ROOT), cupId);
	}

	public static Long getBlacklistedTime(int cupId, String email) {
		return query_isBlacklisted.getLongObject(email.toLowerCase(Locale.ROOT), cupId);
	}

	/**
	 * A null cup counts as not blacklisted, without any query.
	 */
	public static boolean isBlacklisted(Cup cup, String email) {
		if (cup == null) return false;
		return isBlacklisted(cup.getId(), email);
	}

	public static void blacklist(int cupId, String email) {
		query_blacklist.runQuery(cupId, email);
	}

	public static void unblacklist(int cupId, String email) {
		query_unblacklist.executeQuery(cupId, email);
	}

	public static void blacklist(Cup cup, String email) {
		blacklist(cup.getId(), email);
	}

	public static void unblacklist(Cup cup, String email) {
		unblacklist(cup.getId(), email);
	}

	/**
	 * Multiplies cup id by the email's hash and takes the absolute value; for cup 3 and a hash of
	 * -10 this gives 30. The email is not lowercased here, so differently cased addresses give
	 * different values.
	 */
	public static int secret(Cup cup, String email) {
		return Math.abs(cup.getId() * email.hashCode());
	}

	public static boolean isValidSecret(Cup cup, String email, int secret) {
		return secret(cup, email) == secret;
	}
}
