/*
 * Fetches an RSS document from a URL, caches its parsed tree per URL, and turns each item into an
 * ExternalRSSFeedItem that can render a short HTML preview with its first image. getFeed builds a
 * new feed object from the cached tree on every call. Fetch or parse failures are logged, leaving
 * the feed with whatever items were gathered before the failure.
 */
package common;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import common.log.Logga;
import common.tree.TreeNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.web.tools.WebTool;
import modules.web.website.iface.NewsItem;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ExternalRSSFeed {
	
	/**
	 * Keyed by URL string; an entry expires after an hour without access, so a feed that keeps
	 * being read stays cached.
	 */
	private static LoadingCache<String, TreeNode> cache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build(
			new CacheLoader<String, TreeNode>() {
			       public TreeNode  load(String key) throws Exception {
			            URL url = new URL(key);
						InputStream is = url.openStream();
						Document doc = Util.parse(is);
						// Keeps only the first rss element, converted into a TreeNode tree.
						Node root = doc.getElementsByTagName("rss").item(0);
						TreeNode responseNode = new TreeNode("");
						responseNode.fromDOM(root);
			        	return responseNode;
			       }
			  });
	
	static public ExternalRSSFeed getFeed(String url) {
		ExternalRSSFeed feed = new ExternalRSSFeed();
		try {
			TreeNode node = cache.get(url);
			// Expects rss, then channel, then item; only children tagged item are read.
			for (TreeNode channel : node.getChildren()) {
				for (TreeNode item : channel.getChildren()) {
					if (item.getTag().equalsIgnoreCase("item")) {
						// Takes the first title, description, pubDate and link of each item; an
						// item missing one of them throws and ends the whole loop.
						feed.addNewsItem(
								item.getNodes("title").get(0).getContent().toString(), 
								item.getNodes("description").get(0).getContent().toString(), 
								item.getNodes("pubDate").get(0).getContent().toString(),
								item.getNodes("link").get(0).getContent().toString());
					}
				}
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
		return feed;
	}

	public static class ExternalRSSFeedItem {
		String title;
		String body;
		Date date;
		private String link;

		public ExternalRSSFeedItem(String title, String body, Date date, String link) {
			this.title = title;
			this.body = body;
			this.date = date;
			this.link = link;
		}

		public String getTitle() {
			return title;
		}
		
		public Date getCreation() {
			return date;
		}

		public String getLink() {
			return link;
		}
		

		public NewsItem.NewsItemPreview getNewsItemPreview(int length) {
			String content = body;
			List<String> images = getImageUrls(content);
			String imageUrl = null;
			if (imageUrl == null && images.size() > 0) imageUrl = images.get(0);
			String text = WebTool.stripWikiForPreview(content, false, false);
			
			text = text.replaceAll("<img .*?/>", "");
			// Over-long text is cut to half the requested length: with length 200 and 350
			// characters of text, cutString gets 100.
			if(text.length() > length) {
				text = Util.cutString(text,length/2);
			}
			
			// HtmlCleaner reparses the possibly cut text and serializes it as well-formed markup.
			try {
				CleanerProperties props = new CleanerProperties();
				TagNode tagNode = new HtmlCleaner(props).clean(text);
				text = new PrettyHtmlSerializer(props).getAsString(tagNode);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return new NewsItem.NewsItemPreview(text,  true,  imageUrl,  null);
		}

		private List<String> getImageUrls(String content) {
			// DOTALL lets a match run across line breaks, so an img tag spanning lines still
			// yields its src.
			Pattern p = Pattern.compile("<img.*?src=\"(.*?)\"", Pattern.DOTALL);
			Matcher m = p.matcher(content);
			List<String> urls = new ArrayList<String>();
			while(m.find()) {
				String url = m.group(1);
				urls.add(url);
			}
			
			return urls;
		}
		
	}

	private List<ExternalRSSFeedItem> items = new ArrayList<ExternalRSSFeedItem>();
	
	private void addNewsItem(String title, String body, String dateText, String link) {
		// Stays at the current time when pubDate does not parse.
		Date date = new Date();		
		try {
			// Parses the RFC 822 form that RSS uses for pubDate, with English day and month names.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
			date = sdf.parse(dateText);
		} catch (Exception e) {
			Logga.Crash(e);
		}
		items.add(new ExternalRSSFeedItem(title, body, date, link));
	}
	/**
	 * Returns the live list, not a copy.
	 */
	public List<ExternalRSSFeedItem> getNewsItems() {
		return items;
	}
}
