/*
 * Looks up and stores domain redirections in the web.redirections table; the lookup query is
 * marked cached under the log taint and the insert is marked with that same taint.
 */
package common;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

public class Redirections {

	@NoCup
	@Cached(Taints.log)
	private static final Query query_getredirection = new Query(Redirections.class, 1, "SELECT to_domain FROM web.redirections WHERE from_domain = '%s'");

	public static String getToDomain(String fromDomain) {
		return query_getredirection.getValue(fromDomain);
	}

	@NoCup
	@Taint(Taints.log)
	private static final Query query_insertRedirection = new Query(Redirections.class, 2, "INSERT INTO web.redirections (from_domain, to_domain) VALUES ('%s','%s')");

	/**
	 * The domains are substituted into the SQL text through '%s' placeholders.
	 */
	public static void insertRedirection(String fromDomain, String toDomain) {
		query_insertRedirection.executeQuery(fromDomain, toDomain);
	}
}
