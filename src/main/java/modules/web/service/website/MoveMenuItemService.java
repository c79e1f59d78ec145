/*
 * Moves a menu item to a new parent and rank. The request gives the parent, rank and item ids.
 * Both items are loaded, and the user must hold webEditor in the cup of the item's website.
 * Sibling ranks are then shifted in the database, and the item's parent and rank are updated. Any
 * failure is logged and answered with status 1 and the exception text.
 */
package modules.web.service.website;

import common.Util;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;

import db.Query;

import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.menu.MenuItemImpl;

public class MoveMenuItemService implements Service {
	/**
	 * The first argument to the database function is fixed at 0; the rest are filled with the
	 * website, the parent's string form, the pivot rank and the shift delta.
	 */
	@Taint(Taints.webPage) private static final Query query_shiftMenuItems = new Query(MoveMenuItemService.class, 0, "SELECT web.shiftMenuItems(0, %d, %s, %d, %d)");

	private WebRequest wr;

	private static void shiftMenuItems(WebSite website, MenuItem parent, int pivotRank, int delta) {
		// The parent goes in as its string form, which for a null parent is "null".
		query_shiftMenuItems.runQuery(website, "" + parent, pivotRank, delta);
	}

	public MoveMenuItemService(WebRequest wr) {
		this.wr = wr;
	}

	@Override public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			String _parentId = params.get("parentId");
			int parentId = Util.toInt(_parentId);
			// Parent and item are both looked up before the permission check, so a bad id fails in
			// the catch block with status 1.
			MenuItem parent = (MenuItem)MenuItemImpl.SQL.getEntity(parentId);

			int newRank = Util.toInt(params.get("rank"));

			int menuItemId = Util.toInt(params.get("menuItemId"));
			MenuItem item = (MenuItem)MenuItemImpl.SQL.getEntity(menuItemId);
			WebSite website = item.getWebSite();
			if (!website.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
				resp.setStatus(1, "You are not 'webEditor'");
				return;
			}

			moveMenuItem(website, parent, newRank, item);

			resp.format = ServiceResponse.OutputFormat.JSON;
			resp.setStatus(0, "OK");
		} catch (Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}

	/**
	 * A gap is opened at newRank under the new parent (+1) before the old position under the old
	 * parent is closed (-1); only after both shifts are the item's parent and rank set.
	 */
	public static void moveMenuItem(WebSite website, MenuItem newParent, int newRank, MenuItem item) {
		MenuItem oldParent = item.getParent();
		int oldRank = item.getRank();

		shiftMenuItems(website, newParent, newRank, 1);
		shiftMenuItems(website, oldParent, oldRank, -1);

		item.setParent(newParent);
		item.forceSetRank(newRank);
	}
}
