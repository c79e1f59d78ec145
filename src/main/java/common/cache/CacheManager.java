/*
 * Abstract cache manager. me() returns the override that set() stored for the current thread, or
 * else one process-wide instance, created lazily from the context, which also initialises the form
 * cache. Subclasses implement clearing, broadcasting and listener registration; clearAll(List)
 * clears each key in turn.
 */
package common.cache;

import common.context.Context;
import common.log.Logga;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.regman.impl.forms.FormImpl;

public abstract class CacheManager {
	private static CacheManager instance;

	/**
	 * Overrides are keyed by thread and stay in the map until reset() is called on the same
	 * thread.
	 */
	private static Map<Thread, CacheManager> instances = new HashMap<>();
	public static synchronized CacheManager me() {
		Thread thread = Thread.currentThread();
		if (instances.containsKey(thread))
			return instances.get(thread);
		if (instance == null) {
			instance = Context.getContext().getCacheManager();
			FormImpl.initFormCache();
			Logga.Debug("CacheManager", "Opened CacheManager: " + instance.getClass().getName());
		}
		return instance;
	}

	public static synchronized void set(CacheManager manager) {
		Thread thread = Thread.currentThread();
		instances.put(thread, manager);
	}
	public static synchronized void reset() {
		Thread thread = Thread.currentThread();
		instances.remove(thread);
	}

	public enum CacheListenerPriorities {
		database, task, name, message, match, external, fallback, search, subscription, web, webRequest
	}

	public abstract void clear(CacheKey key);

	public abstract void broadcastClear(CacheKey key);

	public abstract void handle(CacheKey key);

	public abstract void clearAll();

	public void clearAll(List<CacheKey> cacheKeys) {
		for (CacheKey cacheKey: cacheKeys) {
			clear(cacheKey);
		}
	}

	public abstract void register(CacheManagerListener listener, CacheListenerPriorities priority);

	public abstract void unregister(CacheManagerListener listener);
}
