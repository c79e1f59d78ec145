/*
 * Builds the menu for one site in the requesting user's language, pairing each menu item with the
 * page content chosen for that language so titles, links, targets, css classes and attached files
 * can be rendered. init runs one query and groups the wrapped rows by parent id. Reads go through
 * getChildren or getRootItems, which apply the trashed, hidden and unpublished flags set by the
 * chained setters. A Results item with exactly one child left after filtering is collapsed: its
 * wrapper hands most getters to that child and hides the child from its own children.
 */
package modules.web.website;

import common.SuperInvite;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.NameImpl;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebFile;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.PageContentImpl;
import modules.web.website.impl.menu.ResultMenuItemImpl;

import org.apache.commons.lang.StringUtils;

public class WebSiteMenu {
	/**
	 * Wraps one query row, holding the menu item entity plus the page content columns picked for
	 * the request language, and reads the request and site of the enclosing menu.
	 */
	public class _MenuItem {
		private MenuItem menuItem;
		private int pageContentId;
		private String pageTitle;
		private String menuTitle;
		private String url;
		private int attachedFileCount;
		private int languageId; // language for this page content

		public _MenuItem(DataSet ds) {
			this.menuItem = (MenuItem)ds.getEntity();
			this.pageContentId = ds.getInt("pageContentId");
			this.pageTitle = ds.getString("title");
			this.languageId = ds.getInt("languageId");
			this.menuTitle = ds.getString("menuTitle");
			this.url = ds.getString("url");
			this.attachedFileCount = ds.getInt("attachedFileCount");
		}

		/**
		 * Goes through the outer getChildren, so the list is already filtered by the outer flags
		 * and is a fresh list the caller may change.
		 */
		private List<_MenuItem> _getChildren() {
			return WebSiteMenu.this.getChildren(menuItem.getId());
		}

		public int getPageContentId() {
			return pageContentId;
		}

		public List<_MenuItem> getChildren() {
			List<_MenuItem> children = _getChildren();
			// The single child stands in for this item, so it is removed to avoid listing it
			// twice.
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				children.remove(child);
			}
			return children;
		}
		public boolean hasChildren() {
			List<_MenuItem> children = getChildren();
			// A locked item reports no children even when some exist.
			return !menuItem.isLocked() && children.size() > 0;
		}

		public MenuItem getMenuItem() {
			if (isLonelyResultsItem())
				return getLonelyResultsItemChild().getMenuItem();
			return menuItem;
		}
		public String getTooltip() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.getTooltip();
			}
			return menuItem.isPublished() ? "" : NameImpl.translate("Web.Website.Menu.NotPublishedHelp").get(wr.getLanguage()); 
		}
		public String getTarget() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.getTarget();
			}
			
			MenuItem.MenuItemType type = menuItem.getType();
			if (type == MenuItem.MenuItemType.External || type == MenuItem.MenuItemType.File)
				return "_new";
			return "_self";
		}
		private _MenuItem getLonelyResultsItemChild() {
			List<_MenuItem> children = _getChildren();
			// Only exactly one filtered child counts; zero, or two or more, return null.
			if (children.size() == 1) {
				return children.get(0);
			}
			return null;
		}
		public boolean isLonelyResultsItem() {
			if (menuItem.getType() == MenuItem.MenuItemType.Results) {
				_MenuItem child = getLonelyResultsItemChild();
				if (child != null)
					return true;
			}
			return false;
		}
		
		public String getMenuTitle() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.getMenuTitle();
			}

			String _menuTitle = menuTitle;
			// A stored title starting with "_", or equal to "[dynamic]" in any case, is swapped
			// for the item's own title in the request language.
			if (_menuTitle.startsWith("_") || _menuTitle.equalsIgnoreCase("[dynamic]"))
				return menuItem.getTitle(wr.getLanguage());
			else
				return _menuTitle;
		}
		public String getUrl() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.getUrl();
			}

			// For the clubs result page of a cup using the superinvite module, a non-blank
			// registered-teams link from the first sub cup of the latest edition replaces the
			// generated URL. A blank link falls through to the normal cases.
			if (url.equals("result/clubs")) {
				Cup cup = wr.getCup();
				if (cup.uses(Cup.Modules.superinvite)) {
					Edition ed = cup.getLatestEdition();
					SubCup sc = Util.first(ed.getSubCups());
					RegClubForm<?> form = RegClubFormImpl.getForm(ed, sc);
					String _url = SuperInvite.superinviteRegisteredTeamsLink(form).get();
					if (!StringUtils.isBlank(_url))
						return _url;
				}
			}
			
			// File items link to the attached file's web path, or to "#" when none is found.
			if (menuItem.getType() == MenuItem.MenuItemType.File) {
				if (getAttachedFile() != null) {
					return getAttachedFile().getWebPath().getUrl();
				}
				else {
					PageContent pc = null;
					return "#";
				}
			}
			else if (menuItem.getType() == MenuItem.MenuItemType.External) {
				PageContent p = menuItem.getPageContent(webSite.getDefaultLanguage());
				return p.getUrl();
			}
			else {
				UrlGenerator urlgen = new WebTool(wr).getUrlGenerator();
				// Result items point at an edition. The map page uses the latest edition with its
				// map published and stays as generated when there is none; other result pages use
				// the latest edition.
				if (menuItem instanceof ResultMenuItemImpl) {
					if (url.equals("result/map")) {
						Edition e = urlgen.getIdsGenerator().getCup().getLatestPublishedEdition(Edition.EditionStatusTags.Map_published);
						if (e != null)
							urlgen.getIdsGenerator().editionName(e.getId());
					}
					else
						urlgen = urlgen.setLatestEdition();
				}

				return urlgen.path(url).getUrl();
			}
		}
		
		public boolean hasAttachedFiles() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.hasAttachedFiles();
			}

			return getAttachedFileCount() > 0;
		}
		public int getAttachedFileCount() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.getAttachedFileCount();
			}
			return attachedFileCount;
		}
		public WebFile getAttachedFile() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.getAttachedFile();
			}

			// Looks up the file by this row's page content first, then falls back to the item's
			// default-language content.
			WebFile file = (WebFile)PageContentImpl.query_getAttachedFiles.getEntity(pageContentId);
			if (file == null)
				file = (WebFile)PageContentImpl.query_getAttachedFiles.getEntity(menuItem.getPageContent(webSite.getDefaultLanguage()));
			
			return file;
		}

		public String getCssClassString() {
			return Util.join(getCssClasses(), " ");
		}
		public List<String> getCssClasses() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.getCssClasses();
			}

			List<String> classes = new ArrayList<String>();
			if (!menuItem.isPublished())
				classes.add("notPublished");
			if (menuItem.getType() == MenuItem.MenuItemType.External)
				classes.add("external");
			if (menuItem.getType() == MenuItem.MenuItemType.File) {
				classes.add("file");
				if (getAttachedFile() != null) {
					classes.add(getAttachedFile().getFileIconClass());
				}
			}
			return classes;
		}
		
		public boolean languageDiffers() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.languageDiffers();
			}
			// True when the content row shown is in a language other than the request's; Results
			// and External items never report a difference.
			return wr.getLanguage().getId() != languageId && menuItem.getType() != MenuItem.MenuItemType.Results && menuItem.getType() != MenuItem.MenuItemType.External;
		}
		public Language getLanguage() {
			if (isLonelyResultsItem()) {
				_MenuItem child = getLonelyResultsItemChild();
				return child.getLanguage();
			}

			return (Language)LanguageImpl.SQL.getEntity(languageId);
		}
	}
	
	/**
	 * Takes the language and the site as its two parameters. getUsableContent picks a page content
	 * per item for that language, and the inner join drops items for which no content row matches.
	 * Rows come in menuRank order, then by type.
	 */
	@Cached(Taints.webPage)
	private final static Query query_getMenu = new Query(WebSiteMenu.class, 0, "SELECT items.*, \tpc.id AS pageContentId, \tpc.menuTitle, pc.title, pc.url, pc.languageId \t, (SELECT count(*) FROM web.rel_attachedFiles AS files WHERE pageContentId = pc.id) AS attachedFileCount FROM (SELECT menuitems.*, web.getUsableContent(pageId, %d) AS pcid \tFROM web.entityView_menuItems AS menuitems \tWHERE menuitems.siteId = %d) AS items JOIN web.pageContents AS pc ON pc.id = items.pcid ORDER BY menuRank, type");

	private WebSite webSite;
	private WebRequest wr;
	
	private static List<_MenuItem> filter(List<_MenuItem> items, boolean notTrashed, boolean notHidden, boolean notNotPublished) {	
		List<_MenuItem> result = new ArrayList<_MenuItem>();
		if (items != null)
		{
			for(_MenuItem _item: items) {
				// Checks the wrapped entity itself, not the lonely child that getMenuItem may
				// return.
				MenuItem item = _item.menuItem;
				if (notTrashed && item.isTrashed())
					continue;
				if (notHidden && item.isHidden())
					continue;
				if (notNotPublished && !item.isPublished())
					continue;
				result.add(_item);
			}
		}
		return result;
	}

	public WebSiteMenu(WebSite webSite, WebRequest wr) {
		this.webSite = webSite;
		this.wr = wr;
	}

	public WebSiteMenu notTrashed(boolean bool) {
		this.notTrashed = bool;
		return this;
	}
	public WebSiteMenu notHidden(boolean bool) {
		this.notHidden = bool;
		return this;
	}
	public WebSiteMenu notNotPublished(boolean bool) {
		this.notNotPublished = bool;
		return this;
	}

	private boolean notTrashed, notNotPublished, notHidden;
	private Map<Integer, List<_MenuItem>> menu = new HashMap<Integer, List<_MenuItem>>();
	/**
	 * There is no guard against a filled map, so a second call appends every row again; call it
	 * once before reading. Each per-parent list keeps query order.
	 */
	public void init() {
		DataSet ds = query_getMenu.runQuery(wr.getLanguage(), webSite);
		while(ds.next()) {
			_MenuItem item = new _MenuItem(ds);
			MenuItem menuItem= item.menuItem;

			int parentId = menuItem.getParentId();
			if (!menu.containsKey(parentId))
				menu.put(parentId, new ArrayList<_MenuItem>());
			menu.get(parentId).add(item);
		}
	}
	private List<_MenuItem> filter(List<_MenuItem> items) {
		return filter(items, notTrashed, notHidden, notNotPublished);
	}
	public List<_MenuItem> getChildren(int id) {
		return filter(menu.get(id));
	}
	public List<_MenuItem> getRootItems() {
		// Top-level items are stored under parent id 0.
		return getChildren(0);
	}
}
