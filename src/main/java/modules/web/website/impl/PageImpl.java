/*
 * Represents a page of a web site that owns one content per language and can report which menu
 * item, news item or album it belongs to. Content lookups go to PageContentImpl or to the database
 * function web.getUsableContent, which picks the content to show for a language. getContent with
 * create set builds a missing content through EntityFactory. getPath returns a generator path
 * that, when evaluated, points to "/" followed by the usable content's URL.
 */
package modules.web.website.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.impl.EntityImpl;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.core.util.generator.UrlGeneratorPath;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.NewsItem;
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.iface.WebAlbum;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.menu.MenuItemImpl;

@EntityTable("web.pages")
@Taint(Taints.webPage)
@Cached(Taints.webPage)
public class PageImpl extends EntityImpl implements Page {
	private static final long serialVersionUID = -797232471515655793L;
	
	@Cached(Taints.webPage)
	public static final Query SQL = new Query(PageImpl.class, 0, "SELECT * FROM web.entityView_pages WHERE id = %d");

	@Cached(Taints.webPage)
	private static final Query getLanguages = new Query(PageImpl.class, 1, "SELECT l.* FROM entityView_languages AS l, web.entityView_pageContent AS pc" +
			"	WHERE pc.pageId = %d AND pc.languageId = l.id");

	@Cached(Taints.webPage)
	private static final Query query_getUsableContent = new Query(PageImpl.class, 2, "SELECT * FROM web.entityView_pageContents WHERE id = (SELECT web.getUsableContent(%d, %d))");
	
	@Cached(Taints.webPage)
	private static final Query query_getByWebsite = new Query(PageImpl.class, 3, "SELECT * FROM web.entityView_pages WHERE siteId = %d");

	
	public static List<PageImpl> byWebsite(WebSite website) {
		return query_getByWebsite.getEntities(PageImpl.class, website);
	}

	
	private int siteId;
	
	
	public PageImpl(DataSet rs) {
		super(rs);
		siteId = rs.getInt("siteId");
	}


	@Override
	public List<Language> getLanguages(){
		return getLanguages.getEntities(Language.class, this);
	}


	@Override
	public PageContent getContent(Language lang) {
		return getContent(this.id, lang);
	}


	public static PageContent getContent(int pageId, Language lang) {
		return PageContentImpl.get(pageId, lang);
	}
	
	@Override
	public PageContent getContent(Language lang, boolean create){
		PageContent pc = getContent(lang);
		// A content is constructed only when none exists and create is true; otherwise the lookup
		// result is returned, which can be null.
		if(pc == null && create){
			pc = EntityFactory.construct(PageContentImpl.class, this, lang);
		}
		return pc;
	}
	
	@Override
	public WebSite getWebSite() {
		return WebSiteImpl.SQL.getEntity(siteId);
	}

	
	@Override
	public PageContent getUsableContent(Language lang) {
		return getUsableContent(this.id, lang);
	}

	
	public static PageContent getUsableContent(int pageId, Language lang) {
		// The database function returns the id of the chosen content, and the outer select loads
		// that row from the view.
		return query_getUsableContent.getEntity(pageId, lang);
	}

	@Override
	public Entity getOrigin(){
		// Candidates are checked in a fixed order: menu item, then news item, then album. The
		// first match wins, and the result is null if the page belongs to none of them.
		Entity item = MenuItemImpl.byPage(this);
		if(item==null){
			item = NewsItemImpl.byPage(this);
		}
		if(item==null){
			item = WebAlbumImpl.byPage(this);
		}
		return item;
	}

	@Override
	public String getOriginType(){
		Entity item = getOrigin();
		// Returns null both for a page without an origin and for an origin of any other type.
		if (item == null) return null;
		if (item instanceof MenuItem) return "MenuItem";
		if (item instanceof NewsItem) return "NewsItem";
		if (item instanceof WebAlbum) return "WebAlbum";
		return null;
	}
	@Override
	public UrlGeneratorPath getPath(final Language lang) {
		// The content lookup waits until the generator asks for the path, using the captured lang.
		// The host type is set to None and the result is "/" plus the URL, for example "/about".
		return new UrlGeneratorPath()
		{
			@Override
			public String getPath(UrlGenerator gen)
			{
				gen.setHostType(UrlGenerator.HostType.None);
				return "/" + getUsableContent(lang).getUrl();
			}
		};
	}

}
