/*
 * Collects the cache keys that a unit of work depends on and saves its registered multi-cache
 * values under those keys, but only if no overlapping clear happened in the meantime. cacheBegin()
 * locks every registered value, adds the persistant key and registers a listener; cacheFinish()
 * unregisters it and saves unless the session was tainted. The listener taints the session and
 * unlocks the values when a cleared key affects, or is affected by, a collected key, or on a
 * reset. lock() reaches only the values registered before cacheBegin().
 */
package common.cache;

import common.context.Context;
import common.task.TaskCacheSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CacheSession {
	private class CacheSessionListener implements CacheManagerListener {
		@Override
		public void handle(CacheKey key) {
			// getCacheKeys() returns a copy, so keys added by other threads don't disturb this
			// loop; affects() is checked in both directions.
			if (!tainted)
				for (CacheKey key0 : getCacheKeys())
					if (key0.affects(key) || key.affects(key0)) {
						tainted = true;
						unlock();
					}
		}

		@Override
		public void reset() {
			// For some reason the cache has been reset, attempting to save anyway
			// would make the cache contain false values. Next time these values are
			// fetched, they will load the real values from database.
			tainted = true;
			unlock();
		}
	}

	private class CacheSessionValue<KeyType, V extends MultiCacheValue<KeyType>> {
		IMultiCache<KeyType, V> cache;

		V value;

		public CacheSessionValue(IMultiCache<KeyType, V> cache, V value) {
			this.cache = cache;
			this.value = value;
		}
	}

	private Set<CacheKey> cacheKeys = new HashSet<>();
	private boolean tainted = false;
	private CacheSessionListener cacheListener = new CacheSessionListener();

	private List<CacheSessionValue> caches = new ArrayList<CacheSessionValue>();

	public <KeyType, V extends MultiCacheValue<KeyType>> void registerCache(IMultiCache<KeyType, V> cache, V value) {
		caches.add(new CacheSessionValue(cache, value));
	}

	@SuppressWarnings("unchecked")
	public <KeyType, V extends MultiCacheValue<KeyType>> V getCacheSessionValue(IMultiCache<KeyType, V> cache) {
		for (CacheSessionValue<?, ?> csv : caches)
			if (csv.cache.equals(cache))
				return (V) csv.value;
		return null;
	}

	public void cacheMe(String taint, int... ids) {
		cacheMe(Taints.valueOf(taint), ids);
	}

	public void cacheMe(Taints taint, int... ids) {
		// A null array adds nothing, but cacheMe(Taints.persistant) passes an empty array, so it
		// still adds a key.
		if (ids == null)
			return;

		CacheKey key = new CacheKey(Context.getContext().getCupId(), taint, ids);
		synchronized (cacheKeys) {
			cacheKeys.add(key);
		}
	}

	public void cacheBegin() {
		lock();
		cacheMe(Taints.persistant);
		CacheManager.me().register(cacheListener, CacheManager.CacheListenerPriorities.webRequest);
	}

	public void cacheFinish() {
		CacheManager.me().unregister(cacheListener);
		// Saves only if no overlapping clear or reset arrived since cacheBegin() and taint() was
		// not called.
		if (!tainted)
			save(getCacheKeys());
	}

	public void taint() {
		tainted = true;
	}

	/**
	 * Copies the set under the lock so callers can iterate while other threads add keys.
	 */
	public Set<CacheKey> getCacheKeys() {
		Set<CacheKey> tmp = null;
		synchronized (cacheKeys) {
			tmp = new HashSet<CacheKey>(cacheKeys);
		}
		return tmp;
	}

	public <KeyType, V extends MultiCacheValue<KeyType>> void save(Collection<CacheKey> keys) {
		for (CacheSessionValue<KeyType, V> value : caches)
			value.cache.save(keys, value.value);
	}

	public <KeyType, V extends MultiCacheValue<KeyType>> void save(CacheKey key) {
		for (CacheSessionValue<KeyType, V> value : caches)
			value.cache.save(key, value.value);
	}

	public <KeyType, V extends MultiCacheValue<KeyType>> void unlock() {
		for (CacheSessionValue<KeyType, V> value : caches)
			value.cache.unlock(value.value);
	}

	public <KeyType, V extends MultiCacheValue<KeyType>> void lock() {
		for (CacheSessionValue<KeyType, V> value : caches)
			value.cache.lock(value.value);
	}

	public void cacheMe(TaskCacheSession cacheSession) {
		synchronized (cacheKeys) {
			cacheKeys.addAll(cacheSession.getCacheKeys());
		}
	}
}
