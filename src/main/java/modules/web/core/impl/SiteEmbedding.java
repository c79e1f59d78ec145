package modules.web.core.impl;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManagerListener;
import common.cache.NoCache;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modules.common.iface.Language;
import modules.web.core.iface.Site;

/**
 * How a site is embedded in a customer's page, per language (one row of web.embeddings): the
 * wrapper page's URL, the XPath of its element that takes the content, whether the content
 * replaces or goes into that element, and the document root for the wrapper's relative links.
 * Each setter saves the row at once. Rows read are kept until an embeddingCache taint arrives.
 */
public class SiteEmbedding {

	public static enum Method {
		Replace, Insert
	}

	@NoCache
	private static final Query query_get = new Query(SiteEmbedding.class, 1, "SELECT * FROM web.embeddings WHERE siteId = %d AND languageId = %d");

	@NoCache
	private static final Query query_save = new Query(SiteEmbedding.class, 2, "INSERT INTO web.embeddings (siteId, languageId, wrapperURL, xpath, method, docroot)"
			+ " VALUES (%d, %d, '%s', '%s', '%s', '%s') ON CONFLICT (siteId, languageId) DO UPDATE"
			+ " SET wrapperURL = EXCLUDED.wrapperURL, xpath = EXCLUDED.xpath, method = EXCLUDED.method, docroot = EXCLUDED.docroot");

	@NoCache
	private static final Query query_removeAll = new Query(SiteEmbedding.class, 3, "DELETE FROM web.embeddings WHERE siteId = %d");

	/**
	 * siteId,languageId to the row read; a row that is not there is kept as an empty embedding.
	 */
	private static final Map<String, SiteEmbedding> cache = new ConcurrentHashMap<String, SiteEmbedding>();

	private static final CacheManagerListener cacheListener = new CacheManagerListener() {
		@Override
		public void handle(CacheKey key) {
			if (key.taint == Taints.embeddingCache)
				cache.clear();
		}

		@Override
		public void reset() {
			cache.clear();
		}
	};

	public static CacheManagerListener getCacheManagerListener() {
		return cacheListener;
	}

	private int siteId;
	private int languageId;
	private String wrapperURL;
	private String xpath;
	private Method method;
	private String docroot;

	public SiteEmbedding(Site site, Language language) {
		this.siteId = site.getId();
		this.languageId = language.getId();
		SiteEmbedding stored = cache.get(key());
		if (stored == null) {
			stored = new SiteEmbedding(siteId, languageId);
			DataSet ds = query_get.runQuery(siteId, languageId);
			if (ds.next()) {
				stored.wrapperURL = ds.getString("wrapperURL");
				stored.xpath = ds.getString("xpath");
				stored.method = Util.toEnumStrict(ds.getString("method"), Method.class);
				stored.docroot = ds.getString("docroot");
			}
			cache.put(key(), stored);
		}
		wrapperURL = stored.wrapperURL;
		xpath = stored.xpath;
		method = stored.method;
		docroot = stored.docroot;
	}

	private SiteEmbedding(int siteId, int languageId) {
		this.siteId = siteId;
		this.languageId = languageId;
	}

	private String key() {
		return siteId + "," + languageId;
	}

	private void save() {
		query_save.executeQuery(siteId, languageId, Util.coalesce(wrapperURL, ""), Util.coalesce(xpath, ""), Util.coalesce(method, Method.Replace).name(),
				Util.coalesce(docroot, ""));
		cache.remove(key());
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
		save();
	}

	public String getWrapperURL() {
		return wrapperURL;
	}

	public void setWrapperURL(String wrapperURL) {
		this.wrapperURL = wrapperURL;
		save();
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
		save();
	}

	public String getDocroot() {
		return docroot;
	}

	public void setDocroot(String docroot) {
		this.docroot = docroot;
		save();
	}

	/**
	 * Removes the site's embedding in every language.
	 */
	public void removeForAllLanguages() {
		query_removeAll.executeQuery(siteId);
		cache.clear();
		wrapperURL = xpath = docroot = null;
		method = null;
	}
}
