/*
 * Stores RSS feed URLs keyed by cup and language in web.rssFeeds. Writes go through the
 * web.set_rssFeed function, and deletes match both ids. Rows are read per cup into RssFeed objects
 * whose getters resolve the cup and language through EntityFactory.
 */
package modules.web;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

public class RssFeed {
	
	@Taint(Taints.web)
	private static final Query query_setRssFeed = new Query(RssFeed.class, 0, "SELECT web.set_rssFeed(0, %d, %d, '%s')");
	@Cached(Taints.web)
	private static final Query query_getRssFeeds = new Query(RssFeed.class, 1, "SELECT * FROM web.rssFeeds WHERE cupId = %d");
	@Taint(Taints.web)
	private static final Query query_removeRssFeed = new Query(RssFeed.class, 2, "DELETE FROM web.rssFeeds WHERE cupId = %d AND languageId = %d");
	
	public static List<RssFeed> getRssFeeds(Cup cup){
		List<RssFeed> feeds = new ArrayList<RssFeed>();
		DataSet ds = query_getRssFeeds.runQuery(cup);
		while(ds.next())
			feeds.add(new RssFeed(ds));
		return feeds;
	}
	
	public static void setRssFeed(Cup cup, Language language, String url){
		setRssFeed(cup.getId(), language.getId(), url);
	}
	public static void setRssFeed(int cupId, int languageId, String url){
		// Quotes are doubled inline here, the same way escapeLiteral does in the sibling classes;
		// a null url is passed on as null.
		query_setRssFeed.runQuery(cupId, languageId, url == null ? null : url.replace("'", "''"));
	}
	
	public static void removeRssFeed(int cupId, int languageId){
		query_removeRssFeed.executeQuery(cupId, languageId);
	}
	
	private int cupId;
	private int languageId;
	private String url;
	
	public RssFeed(DataSet ds){
		this.cupId = ds.getInt("cupId");
		this.languageId = ds.getInt("languageId");
		this.url = ds.getString("url");
	}
	
	/**
	 * Looks the cup up from the stored id on each call instead of keeping the object.
	 */
	public Cup getCup(){
		return EntityFactory.get(cupId, CupImpl.class);
	}
	
	public Language getLanguage(){
		return EntityFactory.get(languageId, LanguageImpl.class);
	}
	
	public String getUrl(){
		return url;
	}
	
	/**
	 * Updates the field and the row for this feed's cup and language.
	 */
	public void set(String url){
		this.url = url;
		setRssFeed(cupId, languageId, url);
	}
	
}
