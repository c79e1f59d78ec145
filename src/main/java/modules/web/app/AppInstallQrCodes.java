/*
 * Tracks which QR codes an app install holds and checks the admin rights those codes grant. Links
 * live in web.rel_appInstallQrCodes; logout stamps the removed column with current epoch
 * milliseconds instead of deleting the row, and the read query skips stamped rows. The two write
 * queries carry @Taint and the read query @Cached with the same app and qrcodes tags, and the
 * right checks all read through getQrCodes.
 */
package modules.web.app;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.common.iface.QrCode;
import modules.cup.iface.Edition;
import modules.schedule.impl.ArenaImpl;
import modules.web.app.iface.AppInstall;
import modules.web.core.WebRequest;
import modules.web.core.rest.app.AppResourceUtil;

public class AppInstallQrCodes {
	@Taint({ Taints.app, Taints.qrcodes })
	private static Query query_logout = new Query(
			AppInstallQrCodes.class,
			1,
			"UPDATE web.rel_appInstallQrCodes SET removed = EXTRACT(EPOCH FROM NOW())*1000 WHERE appInstallId = %d AND qrCodeId = %d");

	@Taint({ Taints.app, Taints.qrcodes })
	private static Query query_add = new Query(AppInstallQrCodes.class, 2,
			"SELECT web.add_appInstallQrCode(0, %d, %d)");

	@Cached({ Taints.app, Taints.qrcodes })
	private static Query query_getQrCodes = new Query(
			AppInstallQrCodes.class,
			3,
			"SELECT qrCodes.* FROM public.entityView_qrCodes AS qrCodes, web.rel_appInstallQrCodes AS rel "
					+ "\tWHERE rel.appInstallId = %d "
					+ "\tAND rel.qrCodeId = qrCodes.id " + "\tAND rel.removed IS NULL");

	public static void add(AppInstall install, QrCode qrCode) {
		query_add.runQuery(install, qrCode);
	}

	public static void logout(AppInstall install, QrCode qrCode) {
		query_logout.executeQuery(install, qrCode);
	}

	public static List<QrCode> getQrCodes(AppInstall install) {
		return query_getQrCodes.getEntities(QrCode.class, install);
	}

	/**
	 * A right counts only when a single active code both belongs to this edition and lists the
	 * right; the same right on another edition's code does not satisfy it.
	 */
	public static boolean hasRight(AppInstall ai, Edition edition,
			QrCode.AppAdminRight right) {
		for (QrCode qc : getQrCodes(ai))
			if (qc.getEdition().equals(edition))
				if (qc.getRights().contains(right))
					return true;
		return false;
	}

	/**
	 * @throws WebApplicationException when not satisfied
	 */
	public static void requireRight(WebRequest wr, Edition edition,
			QrCode.AppAdminRight... rights) {
		AppInstall ai = AppResourceUtil.getAppInstall(wr);
		requireRight(ai, edition, rights);
	}

	/**
	 * A null install gets 401; a known install holding none of the listed rights gets 403. Any one
	 * listed right is enough, and an empty rights array always ends in 403.
	 */
	public static void requireRight(AppInstall ai, Edition edition,
			QrCode.AppAdminRight... rights) {
		if (ai == null)
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		for (QrCode.AppAdminRight right : rights)
			if (hasRight(ai, edition, right))
				return;
		throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	/**
	 * Builds the arena id followed by each ancestor's id up the getParent chain, so a Results code
	 * listing a parent location also covers arenas beneath it. Codes lacking the Results right are
	 * ignored, and edition is not checked here.
	 */
	public static boolean hasResultsForArena(AppInstall install, int arenaId) {
		List<Integer> arenaIds = new ArrayList<>();
		Location arena = EntityFactory.get(arenaId, ArenaImpl.class);
		arenaIds.add(arena.getId());
		while ((arena = arena.getParent()) != null)
			arenaIds.add(arena.getId());

		List<QrCode> codes = getQrCodes(install);
		for (QrCode qc : codes)
			if (qc.getRights().contains(QrCode.AppAdminRight.Results))
				if (Util.containsAny(qc.getArenaIds(), arenaIds))
					return true;
		return false;
	}
}
