/*
 * Tracks which page URLs are cached, per cup, and lets readers wait while a page is being
 * produced. Saving a page under cache keys records it in a MultiCache for each cup id, each built
 * around the same pages map, and then releases the URL's lock. Callers lock a page before
 * rendering it, so has can wait up to a minute for that page. Cache-manager events route into
 * clear, and every state change is synchronized on this object.
 */
package modules.web;

import common.cache.CacheKey;
import common.cache.CacheManagerListener;
import common.cache.IMultiCache;
import common.cache.MultiCache;
import common.cache.MultiCacheValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import modules.web.core.impl.WebContext;

import org.apache.commons.lang.StringUtils;

public class WebPageCache implements CacheManagerListener, IMultiCache<String, WebPageCache.CachePage>{

	/**
	 * Prefers the X-Forwarded-Proto header so that a request forwarded by a proxy keeps its client
	 * scheme; otherwise falls back to the servlet scheme.
	 */
	private static String getScheme(HttpServletRequest req){
		String scheme = req.getHeader("X-Forwarded-Proto");
		if(StringUtils.isBlank(scheme))
			scheme = req.getScheme();
		return scheme.toLowerCase();
	}

	public static String getCacheUrl(HttpServletRequest req){
		return getScheme(req) + "://" + req.getServerName() + req.getPathInfo() + "?" + req.getQueryString();
	}

	public static CachePage getCacheValue(HttpServletRequest req){
		CachePage page = new CachePage();
		page.url = getCacheUrl(req);
		page.contentType = "text/html";
		return page;
	}

	public static class CachePage implements MultiCacheValue<String> {
		public String url;
		public String contentType;
		public long timeout;
		
		/**
		 * Equality and the hash use url and contentType only; timeout is ignored.
		 */
		public boolean equals(Object obj){
			if(obj == null)
				return false;
			
			if(!(obj instanceof CachePage))
				return false;
			
			CachePage t = (CachePage)obj;
			return url.equals(t.url) && contentType.equals(t.contentType);
		}
		
		public int hashCode(){
			return url.hashCode() * 37 + contentType.hashCode();
		}

		@Override
		public String getMultiCacheKey() {
			return url;
		}
		
		/**
		 * A timeout of 0 or less means the page never expires.
		 */
		public boolean hasTimouted(){
			return timeout > 0 && System.currentTimeMillis() > timeout;
		}
	}

	private Map<Integer, MultiCache<String, CachePage>> caches;
	private Map<String, CachePage> pages;
	
	private Set<String> locks;
	
	private WebContext wc;
	
	private static final int TIMEOUT = 60000;
	
	public WebPageCache(WebContext webContext){
		this.caches = new HashMap<Integer, MultiCache<String, CachePage>>();
		this.pages = new HashMap<String, CachePage>();
		this.locks = new HashSet<String>();
		this.wc = webContext;
	}
	
	/**
	 * Creates a cup's MultiCache the first time a key for that cup id arrives.
	 */
	private synchronized void _save(CacheKey cacheKey, CachePage value){
		if(!caches.containsKey(cacheKey.getCupId()))
			caches.put(cacheKey.getCupId(), new MultiCache<String, CachePage>(pages));
		caches.get(cacheKey.getCupId()).save(cacheKey, value);
	}
	
	@Override
	public synchronized void save(CacheKey key, CachePage value) {
		_save(key, value);
		unlock(value);
	}

	@Override
	public synchronized void save(Collection<CacheKey> cacheKeys, CachePage value) {
		for(CacheKey key : cacheKeys)
			_save(key, value);
		unlock(value);
		logContent();
	}

	/**
	 * A nonzero cup id clears the key from the cup 0 cache and from that cup's cache. Cup id 0
	 * clears it from every cache.
	 */
	public synchronized void clear(CacheKey key) {
		if(key.getCupId() != 0){
			MultiCache<String, CachePage> cache = caches.get(0);
			if(cache != null){
				cache.clear(key);
			}
			cache = caches.get(key.getCupId());
			if(cache != null) cache.clear(key);
		} else {
			for(MultiCache<String, CachePage> cache : caches.values())
				cache.clear(key);
		}
		if(key.getCupId() == 3828714){
			logContent();
			logContent();
		}
	}

	@Override
	public synchronized void lock(CachePage page) {
		locks.add(page.getMultiCacheKey());
	}

	@Override
	public synchronized void unlock(CachePage page) {
		locks.remove(page.getMultiCacheKey());
		notifyAll();
	}
	
	public synchronized CachePage get(String url){
		return pages.get(url);
	}
	
	/**
	 * While the URL is locked, waits in 1 s steps for up to TIMEOUT, which is 60 s. If it waited
	 * at all, it pauses 50 ms before checking pages. wait releases the monitor, so save and unlock
	 * can run meanwhile.
	 */
	public synchronized boolean has(String url){
		long time = System.currentTimeMillis();
		boolean didWait = false;
		while(locks.contains(url) && System.currentTimeMillis() < time + TIMEOUT){
			didWait = true;
			try {
				wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(didWait){
			try{
				Thread.sleep(50);
			} catch(InterruptedException ie){}
		}
		return pages.containsKey(url);
	}

	@Override
	public void handle(CacheKey key) {
		clear(key);
		wc.getStatistics().observeCacheClear(key);
	}

	@Override
	public synchronized void reset() {
		caches.clear();
		pages.clear();
		locks.clear();
		notifyAll();
	}
	
	private void logContent(){
	}
	
}
