/*
 * Represents one row of web.menuItems as a menu entry of a web site, loaded from a DataSet and
 * cached under the web page taint. Static queries fetch a site's top-level items, an item's
 * children, or the item for a page, and the lists are ordered by menuRank. Setters change the
 * field and write the column. Title and URL come from the linked page's content for a language.
 */
package modules.web.website.impl.menu;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.NameImpl;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityImpl;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.PageImpl;
import modules.web.website.impl.WebSiteImpl;

@EntityTable("web.menuItems")
@Taint(Taints.webPage)
@Cached(Taints.webPage)
public class MenuItemImpl extends EntityImpl implements MenuItem {
	@Cached(Taints.webPage)
	public static final Query SQL = new Query(MenuItemImpl.class,0,"SELECT * FROM web.entityView_menuItems WHERE id = %d");
	@Cached(Taints.webPage)
	private static final Query query_getTopItems = new Query(MenuItemImpl.class,1,"SELECT * FROM web.entityView_menuitems WHERE siteId = %d AND parentId IS NULL AND (trashed=0 OR 0 = %d) ORDER BY menuRank ASC");
	@Cached(Taints.webPage)
	private static final Query query_getChildren = new Query(MenuItemImpl.class,2,"SELECT * FROM web.entityView_menuitems WHERE parentId = %d AND (trashed=0 OR 0 = %d) ORDER BY menuRank ASC");
	@Cached(Taints.webPage)
	private static final Query query_getByPage = new Query(MenuItemImpl.class,3,"SELECT * FROM web.entityView_menuItems WHERE pageId = %d");
	
	private int siteId;
	private int pageId;
	private int menuRank;
	private int parentId;
	private boolean trashed;
	private MenuItemType type;

	public static List<MenuItem> getTopItems(WebSite webSite,boolean onlyVisible) {
		return query_getTopItems.getEntities(MenuItem.class,webSite,onlyVisible?1:0);
	}
	
	public static MenuItem byPage(Page page) {
		return query_getByPage.getEntity(page);
	}

	public MenuItemImpl(DataSet rs) {
		super(rs);
		siteId = rs.getInt("siteId");
		pageId = rs.getInt("pageId");
		menuRank = rs.getInt("menuRank");
		parentId = rs.getInt("parentId");
		trashed = rs.isTrue("trashed");
		// The type stays null when the column is null. Any other text must match a MenuItemType
		// constant name, or valueOf throws IllegalArgumentException.
		String strType = rs.getString("type");
		if (strType!=null)
		type = MenuItemType.valueOf(strType);
	}

	public WebSite getWebSite() {
		return (WebSite) WebSiteImpl.SQL.getEntity(siteId);
	}
	
	public Page getPage() {
		return PageImpl.SQL.getEntity(pageId);
	}

	public int getPageId() {
		return pageId;
	}
	
	public MenuItem getParent() {
		return SQL.getEntity(parentId);
	}
	
	public int getParentId() {
		return parentId;
	}
	
	public void setParent(MenuItem parent) {
		// A parentId of 0 is treated as no parent. Clearing a parent writes SQL null to the
		// column, not 0, and nothing is written when there was no parent already.
		if (parent == null) {
			if (parentId!=0) {
				parentId = 0;
				setInteger("web.menuItems","parentId",null); 
			}
		}
		else if (parentId != parent.getId()){
			parentId = parent.getId();
			set("web.menuItems","parentId",parentId);
		}
	}
	
	public List<MenuItem> getChildren(boolean onlyVisible) {
		return query_getChildren.getEntities(MenuItem.class,id,onlyVisible?1:0);
	}
	
	public List<MenuItem> getChildren() {
		return getChildren(true);
	}

	public int getRank() {
		return menuRank;
	}

	public void setRank(int rank) {
		if (menuRank != rank) {
			menuRank = rank;
			set("web.menuItems","menuRank",rank);
		}
	}
	
	/**
	 * Unlike setRank(int), this writes the column even when the rank is unchanged.
	 */
	public void forceSetRank(int rank) {
		menuRank = rank;
		set("web.menuItems","menuRank",rank);
	}

	/**
	 * Places the item after its siblings. The rank becomes the count of siblings including trashed
	 * ones, so under a parent with three children it becomes 3. Items without a parent count the
	 * site's menu items obtained with false.
	 */
	public void setRank() {
		MenuItem parent = getParent();
		if (parent == null)
			setRank(getWebSite().getMenuItems(false).size());
		else
			setRank(parent.getChildren(false).size());
	}
	
	public boolean isTrashed() {
		return trashed;
	}
	public boolean isHidden() {
		return false;
	}

	public boolean isPublished() {
		return true;
	}

	public boolean isLocked() {
		// Only items of type Start are locked, and a null type counts as unlocked.
		return getType() == MenuItemType.Start;
	}

	public void setTrashed(boolean trashed) {
		System.out.println(this.trashed+" => "+trashed);
		if (this.trashed != trashed) {
			this.trashed = trashed;
			set("web.menuItems","trashed",trashed);
		}
	}
	
	public PageContent getPageContent(Language lang) {
		return PageImpl.getContent(pageId, lang);
	}
	
	public String getTitle(Language lang) {
		PageContent pc = PageImpl.getUsableContent(pageId, lang);
		if (pc == null)
			return "";
		
		String title = pc.getMenuTitle();
		// a leading underscore marks a translation key
		if (title.startsWith("_")) {
			// Only the first character is removed, so "_Menu.Home" is looked up as the key
			// "Menu.Home" and its text for lang is returned.
			title = title.substring(1);
			title = NameImpl.translate(title).get(lang);
		}
		return title;
	}
	
	public String getUrl(Language lang) {
		PageContent pc = PageImpl.getUsableContent(pageId, lang);
		if (pc == null)
			return "";
		return pc.getUrl();
	}
	
	public MenuItemType getType() {
		return type;
	}
	
	public void setType(MenuItemType type) {
		this.type = type;
		set("web.menuItems","type",type.toString());
	}

	public void remove() {
		// The linked page is removed before the menu item row itself.
		getPage().remove();
		super.remove();
	}
}
