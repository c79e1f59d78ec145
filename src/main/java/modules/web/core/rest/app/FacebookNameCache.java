/*
 * Stores and reads cached names keyed by uid. save passes the uid and name to a database function,
 * and get selects the name for a uid; both go through format-string queries.
 */
package modules.web.core.rest.app;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

public class FacebookNameCache {
	@Taint (Taints.app)
	private static Query query_add = new Query(FacebookNameCache.class, 0,
	"SELECT web.add_facebookNameCache(" +
	"0, " +
	"'%s', " + //uid
	"'%s'" + // name
	")");

	@Cached (Taints.app)
	private static Query query_get = new Query(FacebookNameCache.class, 1,
	"SELECT name FROM web.facebookNameCache WHERE uid = '%s'");

	public static void save(String uid, String name) {
		query_add.runQuery(uid, name);
	}

	public static String get(String facebookUid) {
		return query_get.getValue(facebookUid);
	}
}
