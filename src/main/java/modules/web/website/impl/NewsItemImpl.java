/*
 * Serves the news items and articles of a web site; each item is backed by a Page, and that page's
 * content for a language supplies the title, text and media. The listing queries select a site's
 * rows, skip rows dated in the future, separate plain items from articles by the isArticle flag,
 * and sort by creation minus creationOffset. Each setter updates its field and writes the same
 * value to the newsItems table. Previews strip wiki markup from the page's usable content, shorten
 * it and tidy it with HtmlCleaner. Removing an item removes its page first.
 */
package modules.web.website.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.web.tools.WebTool;
import modules.web.website.iface.NewsItem;
import modules.web.website.iface.Page;
import modules.web.website.iface.WebSite;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyHtmlSerializer;
import org.htmlcleaner.TagNode;

@EntityTable("web.newsItems")
@Taint(Taints.webPage)
@Cached(Taints.webPage)
public class NewsItemImpl extends EntityImpl implements NewsItem {
	private static final long serialVersionUID = 3127580258740194275L;
	
	/**
	 * creation is compared with the database's current time in epoch milliseconds, so items dated
	 * later stay hidden until then. Sorting by creation minus creationOffset lets an offset push
	 * an item down: creation 10000 with offset 3000 sorts as 7000, below an item created at 8000
	 * with no offset.
	 */
	@Cached(Taints.webPage)
	private static final Query query_getLatestItems = new Query(NewsItemImpl.class, 1, 
			"SELECT * FROM web.entityView_newsItems WHERE siteId = %d " +
			"	AND creation < extract(epoch from NOW())*1000 " +
			"	AND isArticle = 0" +
			"	ORDER BY (creation-creationOffset) DESC");

	@Cached(Taints.webPage)
	private static final Query query_getByPage = new Query(NewsItemImpl.class, 2, 
			"SELECT * FROM web.entityView_newsItems WHERE pageId = %d");

	/**
	 * Same selection and order as query_getLatestItems, with the number of rows bound to the
	 * second parameter.
	 */
	@Cached(Taints.webPage)
	private static final Query query_getLatestItems_limit = new Query(NewsItemImpl.class, 3, 
			"SELECT * FROM web.entityView_newsItems WHERE siteId = %d " +
			"	AND creation < extract(epoch from NOW())*1000 " +
			"	AND isArticle = 0" +
			"	ORDER BY (creation-creationOffset) DESC" +
			"	LIMIT %d");

	@Cached(Taints.webPage)
	private static final Query query_getLatestArticles = new Query(NewsItemImpl.class, 4, 
			"SELECT * FROM web.entityView_newsItems WHERE siteId = %d " +
			"	AND creation < extract(epoch from NOW())*1000 " +
			"	AND isArticle = 1" +
			"	ORDER BY (creation-creationOffset) DESC");

	@Cached(Taints.webPage)
	private static final Query query_getLatestArticles_limit = new Query(NewsItemImpl.class, 5, 
			"SELECT * FROM web.entityView_newsItems WHERE siteId = %d " +
			"	AND creation < extract(epoch from NOW())*1000 " +
			"	AND isArticle = 1" +
			"	ORDER BY (creation-creationOffset) DESC" +
			"	LIMIT %d");

	@Cached(Taints.webPage)
	public static final Query SQL = new Query(NewsItemImpl.class, 6, "SELECT * FROM web.entityView_newsItems WHERE id = %d");
	
	/**
	 * Unlike the latest-item queries, this one keeps rows dated in the future, and it returns both
	 * plain items and articles.
	 */
	@Cached(Taints.webPage)
	private static final Query query_getAllItems = new Query(NewsItemImpl.class, 7, 
			"SELECT * FROM web.entityView_newsItems WHERE siteId = %d " +
            "	ORDER BY (creation-creationOffset) DESC");
	
	public static List<NewsItem> getLatestItems(WebSite webSite){
		return query_getLatestItems.getEntities(NewsItem.class, webSite);
	}
	
	public static List<NewsItem> getLatestItems(WebSite webSite, int limit){
		return query_getLatestItems_limit.getEntities(NewsItem.class, webSite, limit);
	}
	
	public static List<NewsItem> getLatestArticles(WebSite webSite){
		return query_getLatestArticles.getEntities(NewsItem.class, webSite);
	}
	
	public static List<NewsItem> getLatestArticles(WebSite webSite, int limit){
		return query_getLatestArticles_limit.getEntities(NewsItem.class, webSite, limit);
	}
	
	public static List<NewsItem> getAllItems(WebSite webSite){
		return query_getAllItems.getEntities(NewsItem.class, webSite);
	}

	public static NewsItem byPage(Page page){
		return query_getByPage.getEntity(page);
	}

	
	private int siteId;
	private int pageId;
	/**
	 * creation is in epoch milliseconds, the unit of Date.getTime; creationOffset is subtracted
	 * from it in the sort, so it is in the same unit.
	 */
	private long creation;
	private long creationOffset;
	private int authorUserId;
	private boolean isArticle;
	
	
	public NewsItemImpl(DataSet rs) {
		super(rs);
		siteId = rs.getInt("siteId");
		pageId = rs.getInt("pageId");
		creation = rs.getLong("creation");
		creationOffset = rs.getLong("creationOffset");
		authorUserId = rs.getInt("authorUserId");
		isArticle = rs.isTrue("isArticle");
	}

	@Override
	public Page getPage() {
		return PageImpl.SQL.getEntity(pageId);
	}

	@Override
	public WebSite getWebSite() {
		return WebSiteImpl.SQL.getEntity(siteId);
	}

	@Override
	public Date getCreation() {
		return new Date(creation);
	}

	@Override
	public void setCreation(Date date) {
		creation = date.getTime();
		set("web.newsItems", "creation", creation);
	}
	@Override
	public void setCreation() {
		setCreation(new Date());
	}	

	
	@Override
	public long getAge() {
		// The result is in milliseconds and is negative for an item whose creation lies in the
		// future.
		return System.currentTimeMillis() - creation;
	}
	
	@Override
	public long getCreationOffset() {
		return creationOffset;
	}

	@Override
	public void setCreationOffset(long creationOffset) {
		this.creationOffset = creationOffset;
		set("web.newsItems", "creationOffset", creationOffset);
	}

	@Override
	public User getAuthorUser() {
		return EntityFactory.get(authorUserId, UserImpl.class);
	}

	@Override
	public void setAuthorUser(User authorUser) {
		authorUserId = authorUser.getId();
		set("web.newsItems", "authorUserId", authorUserId);
	}

	@Override
	public boolean isArticle() {
		return isArticle;
	}

	@Override
	public void setIsArticle(boolean isArticle) {
		this.isArticle = isArticle;
		set("web.newsItems", "isArticle", isArticle);
	}

	@Override
	public String getTitle(Language lang) {
		// The title comes from the content that web.getUsableContent chooses for lang, not from a
		// content looked up directly by language.
		return getPage().getUsableContent(lang).getTitle();
	}

	@Override
	public String getPreview(Language lang, int length) {
		return Util.cutString(WebTool.stripWiki(getPage().getUsableContent(lang).getText(), false, false), length);
	}
	
	@Override
	public NewsItem.NewsItemPreview getNewsItemPreview(Language lang, int length) {
		// The raw text is kept because images and videos are read from it below, while the preview
		// text uses the stripped version.
		String content = getPage().getUsableContent(lang).getText();
		String text = WebTool.stripWikiForPreview(content, false, false);
		boolean hasMore = false;
		
		// Text longer than length is cut to half of length: with length 200, a 250-character text
		// becomes 100 characters and hasMore turns true. Text within length is kept whole.
		if(text.length() > length){
			hasMore = true;
			text = Util.cutString(text,  length/2);
		}

		List<WebImageImpl> images = WebTool.getImages(content);
		List<WebTool.WikiVideo> videos = WebTool.getVideos(content);
		String imageUrl = null;
		String videoLinkUrl = null;
		// A video's thumbnail wins as the preview image. The first image, scaled to a height of
		// 800, is used only when the content has no video.
		if(videos.size() >0) {
			imageUrl = videos.get(0).getThumbnailUrl();
			videoLinkUrl = videos.get(0).getLinkUrl();
		}
		if(imageUrl ==null && images.size() >0) {
			imageUrl = images.get(0).getWebPath().setHeight(800).getUrl();
		}
		
		// Structural wiki syntax marks the preview as incomplete even when the text fits within
		// length.
		if(WebTool.hasStructuralWikiSyntax(content)) {
			hasMore =true;
		}

		// Parsing the possibly cut text into a tag tree and serializing it again yields balanced
		// markup. On an IOException the stack trace is printed and the uncleaned text is returned.
		try {
			CleanerProperties props = new CleanerProperties();
			HtmlCleaner cleaner = new HtmlCleaner(props);
			TagNode tagNode = cleaner.clean(text);
			PrettyHtmlSerializer serializer = new PrettyHtmlSerializer(props);
			text = serializer.getAsString(tagNode);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new NewsItem.NewsItemPreview(text,hasMore,imageUrl,videoLinkUrl);
	}

	@Override
	public void remove() {
		// The page is removed first, then the item row through EntityImpl.remove.
		getPage().remove();
		super.remove();
	}
	
	@Override
	public NewsItem getNext() {
		// Walks every item of the site in listing order and returns the first one created strictly
		// before this one, or null if there is none. Because the list is sorted by creation minus
		// offset, that need not be the item with the latest earlier creation time.
		List<NewsItem> items = NewsItemImpl.getAllItems(getWebSite());
		for(NewsItem news:items) {
			if(news.getCreation().before(getCreation())) {
				return news;
			}
		}
		return null;
	}

}
