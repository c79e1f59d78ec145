/*
 * Records which app user holds a session on which app install, in web.rel_appUserSessions.
 * Sessions end by stamping removed with current epoch milliseconds rather than deleting rows; the
 * check, getUser and getInstalls queries keep only rows with removed IS NULL, while getAllInstalls
 * also returns ended sessions. Writes are tagged @Taint(Taints.app) and reads @Cached(Taints.app).
 */
package modules.web.app;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import java.util.List;

import modules.web.app.iface.AppInstall;
import modules.web.app.iface.AppUser;

public class AppUserSessions {
	@Taint(Taints.app)
	private static Query query_clearSessions = new Query(
			AppUserSessions.class,
			1,
			"UPDATE web.rel_appUserSessions SET removed = EXTRACT(EPOCH FROM NOW())*1000 WHERE appInstallId = %d");

	@Taint(Taints.app)
	private static Query query_removeSession = new Query(
			AppUserSessions.class,
			2,
			"UPDATE web.rel_appUserSessions SET removed = EXTRACT(EPOCH FROM NOW())*1000 WHERE appInstallId = %d AND appUserId = %d");

	@Taint(Taints.app)
	private static Query query_addSession = new Query(AppUserSessions.class, 3,
			"SELECT web.add_appUserSession(0, %d, %d)");

	/**
	 * Reads a row for the pair only while the session has not been removed.
	 */
	@Cached(Taints.app)
	private static Query query_checkSession = new Query(
			AppUserSessions.class,
			4,
			"SELECT 1 FROM web.rel_appUserSessions WHERE appInstallId = %d AND appUserId = %d AND removed IS NULL");

	@Cached(Taints.app)
	private static Query query_getUser = new Query(
			AppUserSessions.class,
			5,
			"SELECT appUsers.* FROM web.entityView_appUsers AS appUsers, web.rel_appUserSessions AS rel "
					+ "\tWHERE rel.appInstallId = %d "
					+ "\tAND rel.appUserId = appUsers.id "
					+ "\tAND rel.removed IS NULL");

	@Cached(Taints.app)
	private static Query query_getInstalls = new Query(
			AppUserSessions.class,
			6,
			"SELECT appInstalls.* FROM web.entityView_appInstalls AS appInstalls, web.rel_appUserSessions AS rel "
					+ "\tWHERE rel.appInstallId = appInstalls.id "
					+ "\tAND rel.appUserId = %d " + "\tAND rel.removed IS NULL");

	@Cached(Taints.app)
	private static Query query_getAllInstalls = new Query(
			AppUserSessions.class,
			7,
			"SELECT appInstalls.* FROM web.entityView_appInstalls AS appInstalls, web.rel_appUserSessions AS rel "
					+ "\tWHERE rel.appInstallId = appInstalls.id "
					+ "\tAND rel.appUserId = %d ");

	/**
	 * Stamps every row for this install, whichever user it belongs to, including rows already
	 * removed, whose earlier end time is overwritten.
	 */
	public static void clearSessions(AppInstall install) {
		query_clearSessions.executeQuery(install);
	}

	public static void removeSession(AppInstall install, AppUser user) {
		query_removeSession.executeQuery(install, user);
	}

	public static void addSession(AppInstall install, AppUser user) {
		query_addSession.runQuery(install, user);
	}

	/**
	 * Any non-null result from the SELECT 1 is taken as an open session for exactly this install
	 * and user pair.
	 */
	public static boolean isActive(AppInstall install, AppUser user) {
		Long found = query_checkSession.getLongObject(install, user);
		return found != null;
	}

	/**
	 * Casts the single entity getEntity returns to AppUser; the query itself does not limit the
	 * install to one open session row.
	 */
	public static AppUser getUser(AppInstall install) {
		return (AppUser) query_getUser.getEntity(install);
	}

	public static List<AppInstall> getInstalls(AppUser user) {
		return query_getInstalls.getEntities(AppInstall.class, user);
	}

	/**
	 * Unlike getInstalls there is no removed filter, so installs whose session has ended are
	 * included, and the join yields one row per session row.
	 */
	public static List<AppInstall> getAllInstalls(AppUser user) {
		return query_getAllInstalls.getEntities(AppInstall.class, user);
	}
}
