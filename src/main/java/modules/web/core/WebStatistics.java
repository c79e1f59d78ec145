/*
 * Counts requests for a rate and appends cache-clear events to cache.log. All methods are
 * synchronized, so counts and log lines from different threads do not interleave.
 */
package modules.web.core;

import common.Util;
import common.cache.CacheKey;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Date;

public class WebStatistics {

	private long lastRequest;
	private int requests;
	private PrintWriter cacheLogWriter;

	public WebStatistics() {
		try {
			cacheLogWriter = new PrintWriter("cache.log");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The rate since the previous call, e.g. 50 requests over 2000 ms gives 25.0; each call resets
	 * the window.
	 */
	public synchronized float getRequestsPerSec() {
		long now = new Date().getTime();
		float rps = 1f * requests / (now - lastRequest) * 1000;
		lastRequest = now;
		requests = 0;
		return rps;
	}

	public synchronized void observeRequest(String path, long duration) {
		requests++;
	}

	public synchronized void observeCacheClear(CacheKey key) {
		log(cacheLogWriter, System.currentTimeMillis()+"", key.taint+"", key.getIds());
	}

	/**
	 * Flushes after every line so entries reach the file at once.
	 */
	private synchronized void log(PrintWriter writer, String... args) {
		String msg = Util.join(args, " ");
		writer.println(msg);
		writer.flush();
	}
}
