/*
 * Loads a site's menu items and groups them by parent id so callers can walk the menu tree level
 * by level. The static query feeds both the one-shot getAll and init, which fills the parent map.
 * The filter flags are set through the chained setters and applied on every read rather than at
 * load, so they can still change after init.
 */
package modules.web.website;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.web.website.iface.MenuItem;
import modules.web.website.iface.WebSite;

public class MenuManager {
	@Cached(Taints.webPage)
	private final static Query query_getMenu = new Query(MenuManager.class, 0, "SELECT * FROM web.entityView_menuItems WHERE siteId = %d ORDER BY menuRank");

	private WebSite webSite;
	
	public static List<MenuItem> getAll(WebSite website) {
		return query_getMenu.getEntities(MenuItem.class, website);
	}
	/**
	 * Returns a new list, empty for null input. Each true flag drops items in that state: for
	 * example, notTrashed true and notHidden false keeps a hidden, untrashed item.
	 */
	public static List<MenuItem> filter(List<MenuItem> items, boolean notTrashed, boolean notHidden, boolean notNotPublished) {	
		List<MenuItem> result = new ArrayList<MenuItem>();
		if (items != null)
		{
			for(MenuItem item: items) {
				if (notTrashed && item.isTrashed())
					continue;
				if (notHidden && item.isHidden())
					continue;
				if (notNotPublished && !item.isPublished())
					continue;
				result.add(item);
			}
		}
		return result;
	}

	public MenuManager(WebSite webSite) {
		this.webSite = webSite;
	}

	private Map<Integer, List<MenuItem>> menu = new HashMap<Integer, List<MenuItem>>();
	private void insertItem(MenuItem item) {
		if (!menu.containsKey(item.getParentId()))
			menu.put(item.getParentId(), new ArrayList<MenuItem>());
		menu.get(item.getParentId()).add(item);
	}

	public void init() {
		// Loads only while the map is empty, so repeated calls do not duplicate entries. Each
		// per-parent list keeps the query's menuRank order.
		if (menu.isEmpty())
		{
			List<MenuItem> items = query_getMenu.getEntities(MenuItem.class, webSite);
			for(MenuItem item: items)
				insertItem(item);
		}
	}

	public MenuManager notTrashed(boolean state) {
		this.notTrashed = state;
		return this;
	}

	public MenuManager notHidden(boolean state) {
		this.notHidden = state;
		return this;
	}

	public MenuManager notNotPublished(boolean state) {
		this.notNotPublished = state;
		return this;
	}


	/**
	 * All are false by default, so no item is filtered until a setter turns one on.
	 */
	private boolean notTrashed, notNotPublished, notHidden;
	public List<MenuItem> filter(List<MenuItem> items) {
		return filter(items, notTrashed, notHidden, notNotPublished);
	}

	public List<MenuItem> getRootItems() {
		return filter(menu.get(0));
	}

	public List<MenuItem> getChildren(int parentId) {
		return filter(menu.get(parentId));
	}
	public List<MenuItem> getChildren(MenuItem parent) {
		return filter(getChildren(parent.getId()));
	}

	public boolean hasInfo() {
		for(MenuItem item: getRootItems()) {
			// Counts only root items that pass the flags and are also shown, untrashed and
			// published, with no type or the File type.
			if (!item.isHidden() && !item.isTrashed() && item.isPublished() && (item.getType() == null || item.getType() == MenuItem.MenuItemType.File))
				return true;
		}
		return false;
	}
}
