/*
 * Holds one language version of a page: titles, wiki text, URL, author, last edit time and a
 * hidden flag, loaded from the pageContents view. Lookups find a content by page and language, or
 * by URL within a site. Files are linked to a content through the rel_attachedFiles relation.
 * Setters write the changed column through set. setMenuTitle also derives a free URL from the new
 * title, and setUrl replaces any URL with "start" when the page's menu item is the start item.
 */
package modules.web.website.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.NameImpl;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.UserImpl;
import modules.web.tools.WebTool;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebFile;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.menu.MenuItemImpl;

@EntityTable("web.pageContents")
@Taint(Taints.webPage)
@Cached(Taints.webPage)
public class PageContentImpl extends EntityImpl implements PageContent {
	private static final long serialVersionUID = 4432935200100413999L;
	
	@Cached(Taints.webPage)
	private static final Query query_get = new Query(PageContentImpl.class, 0, "SELECT * FROM web.entityView_pageContents WHERE pageId = %d AND languageId = %d");
	
	/**
	 * The url fills the quoted '%s' and the site fills the %d, so byUrl passes them in that order
	 * and returns every match as a list.
	 */
	@Cached(Taints.webPage)
	private static final Query query_byUrl = new Query(PageContentImpl.class, 1, "SELECT content.* FROM web.entityView_pageContents AS content, web.pages " +
			"	WHERE url = '%s' AND pages.id = pageId AND pages.siteId = %d");

	@Cached(Taints.webPage)
	public static final Query SQL = new Query(PageContentImpl.class, 2, "SELECT * FROM web.entityView_pageContents WHERE id = %d");
	
	/**
	 * The first argument of web.attachFile is fixed at 0; the content and the file fill the other
	 * two.
	 */
	@Taint(Taints.webPage)
	public static final Query query_attachFile = new Query(PageContentImpl.class, 3, "SELECT web.attachFile(0, %d, %d)");

	@Cached(Taints.webPage)
	public static final Query query_getAttachedFiles = new Query(PageContentImpl.class, 4,
			"SELECT files.* FROM web.entityView_webFiles AS files, web.rel_attachedFiles AS rel" +
			"	WHERE files.id = rel.fileId AND rel.pageContentId = %d");
	
	
	public static PageContent get(Page page, Language lang) {
		return query_get.getEntity(page, lang);
	}
	
	public static PageContent get(int pageId, Language lang) {
		return query_get.getEntity(pageId, lang);
	}

	public static List<PageContent> byUrl(WebSite webSite, String url) {
		return query_byUrl.getEntities(PageContent.class, url, webSite);
	}

	private int pageId;
	private int languageId;
	private String title;
	private String menuTitle;
	private String text;
	private long lastEdited;
	private int authorUserId;
	private String url;
	private boolean hidden;

	public PageContentImpl(DataSet rs) {
		super(rs);
		pageId = rs.getInt("pageId");
		languageId = rs.getInt("languageId");
		title = rs.getString("title");
		menuTitle = rs.getString("menuTitle");
		text = rs.getString("text");
		lastEdited = rs.getLong("lastEdited");
		authorUserId = rs.getInt("authorUserId");
		url = rs.getString("url");
		hidden = rs.isTrue("hidden");
	}

	@Override
	public Language getLanguage() {
		return LanguageImpl.SQL.getEntity(languageId);
	}

	
	@Override
	public Page getPage() {
		return PageImpl.SQL.getEntity(pageId);
	}
	
	@Override
	public Name getName() {
		// Author and page enter the name as entity holders built from their ids; the other parts
		// enter as plain strings.
		CompositeName n = new CompositeName();
		n.add("title", title);
		n.add("menuTitle", menuTitle);
		n.add("author", NameHolder.entity(authorUserId));
		n.add("page", NameHolder.entity(pageId));
		n.add("url", url);
		return n;
	}

	@Override
	public User getAuthorUser() {
		return EntityFactory.get(authorUserId, UserImpl.class);
	}

	@Override
	public void setAuthorUser(User authorUser) {
		// A null author is ignored, and the stored author stays unchanged.
		if (authorUser != null){
			authorUserId = authorUser.getId();
			set("web.pageContents", "authorUserId", authorUserId);
		}
	}

	@Override
	public Date getLastEdited() {
		return new Date(lastEdited);
	}

	@Override
	public void setLastEdited(Date date) {
		lastEdited = date.getTime();
		set("web.pageContents", "lastEdited", lastEdited);
	}
	@Override
	public void setLastEdited() {
		setLastEdited(new Date());
	}


	@Override
	public String getTitle() {
		// Newlines become spaces only in the returned value, so a stored "Club\nNews" renders as
		// "Club News".
		return title.replaceAll("\\n", " ");
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		set("web.pageContents", "title", title);
	}

	@Override
	public String getMenuTitle() {
		return menuTitle;
	}
	
	@Override
	public String renderMenuTitle() {
		String menuTitle = getMenuTitle();
		// A leading underscore marks a translation key: "_home" drops the underscore and resolves
		// "home" through NameImpl.translate in this content's language. Titles without an
		// underscore are returned as stored.
		if(menuTitle.startsWith("_")){
			menuTitle = menuTitle.substring(1);
			menuTitle = NameImpl.translate(menuTitle).get(getLanguage());
		}
		return menuTitle;
	}

	@Override
	public void setMenuTitle(String menuTitle) {
		// The stored title is shortened by Util.cutString to 50, but the URL below is built from
		// the full argument.
		this.menuTitle = Util.cutString(menuTitle, 50);
		set("web.pageContents", "menuTitle", this.menuTitle);
		if(getPage().getWebSite()!=null) { //urls muessen nicht unique sein, wenn site == null
			// The argument, passed through Util.toAlphaName, goes to the site's findFreeUrl along
			// with this page. The result passes through setUrl, so the start-page rule still
			// applies.
			setUrl(getPage().getWebSite().findFreeUrl(Util.toAlphaName(menuTitle),getPage()));
		}
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
		set("web.pageContents", "text", text);
	}

	@Override
	public String getPreview(int length) {
		return Util.cutString(WebTool.stripWiki(getText(), false, false), length);
	}
	
	@Override
	public String getUrl() {
		return url;
	}
	
	
	@Override
	public void setUrl(String url) {
		MenuItem item = MenuItemImpl.byPage(getPage());
		// A page whose menu item has type Start always gets the URL "start", whatever argument is
		// passed.
		if(item != null && item.getType() == MenuItem.MenuItemType.Start){
			this.url = "start";
			set("web.pageContents", "url", "start");
		} else {
			this.url = url;
			set("web.pageContents", "url", url);
		}
	}

	@Override
	public void attachFile(WebFile file) {
		query_attachFile.runQuery(this, file);
	}

	@Override
	public List<WebFile> getFiles() {
		return query_getAttachedFiles.getEntities(WebFile.class, this);
	}

	@Override
	public void setHidden(boolean hidden) {
		easySet("hidden", hidden);
	}
	
	@Override
	public boolean isHidden() {
		return this.hidden;
	}

}
