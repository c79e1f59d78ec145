/*
 * Caches values from a CacheKeyCacheLoader and marks them stale by logical time instead of
 * removing them when a key is cleared. Each loaded entry is stamped from a shared counter. Every
 * key in the taint hierarchy of the entry's cache keys gets a reference-counted CacheKeyEntry in
 * clearedCacheKeys. handle() stamps those entries with newer counter values, and get() compares
 * the stamps on each read, invalidating and retrying when the entry is older than a clear. The
 * Guava removal listener gives back the references, so the map only keeps keys that some cached
 * entry still uses.
 */
package common.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import common.DaemonThreadFactory;
import common.Util;
import common.context.Context;
import common.context.ServerContext;
import common.context.SubServerContext;
import common.context.WebContext;
import common.log.Logga;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CacheKeyCache<K, V> implements CacheManagerListener {
	/**
	 * Shared by every instance, so load stamps and clear stamps from all caches can be compared,
	 * and a larger value always means a later event.
	 */
	private static AtomicLong counter = new AtomicLong(0);

	/**
	 * Default expire-after-access time: two minutes in server, sub-server and web contexts, ten
	 * minutes in any other context.
	 */
	public static Util.Duration time() {
		if (Context.getContext() instanceof ServerContext || Context.getContext() instanceof SubServerContext || Context.getContext() instanceof WebContext) {
			return Util.duration(2, TimeUnit.MINUTES);
		}
		else {
			return Util.duration(10, TimeUnit.MINUTES);
		}
	}

	/**
	 * Interval for the background cleanUp() call, needed because Guava otherwise does expiry and
	 * removal work only during cache reads and writes.
	 */
	private static Util.Duration cleanUp = Util.duration(100, TimeUnit.SECONDS);

	/**
	 * Pairs a loaded value with the cache keys it depends on and with the counter value taken just
	 * before it was loaded, which _get compares against clear stamps.
	 */
	public static class CachedEntry<V> {
		private V value;

		private long time;

		private List<CacheKey> cacheKeys;

		public CachedEntry(V value, List<CacheKey> cacheKeys) {
			this.value = value;
			this.cacheKeys = cacheKeys;
		}

		@Override
		public String toString() {
			return "CachedEntry(" + cacheKeys + ")";
		}
	}

	/**
	 * Bookkeeping for one key: t_self is the stamp of the last clear of exactly this key, t_below
	 * the stamp of the last clear whose key hierarchy yielded this key, and refs counts loaded
	 * entries whose cache keys yielded it.
	 */
	public static class CacheKeyEntry {
		private long t_self;

		private long t_below;

		private int refs;

		@Override
		public String toString() {
			return String.format("[ts:%d, tb:%d, refs:%d]", t_self, t_below, refs);
		}
	}

	/**
	 * Runs when an entry is evicted, expires or is invalidated, and undoes the reference counting
	 * done in load(), dropping a key's bookkeeping once no entry uses it; a key already missing
	 * from the map, as after reset(), is skipped.
	 */
	private RemovalListener<K, CachedEntry<V>> removalListener = new RemovalListener<K, CachedEntry<V>>() {
		@Override
		public void onRemoval(RemovalNotification<K, CachedEntry<V>> removed) {
			long start = System.nanoTime();
			List<CacheKey> cacheKeys = removed.getValue().cacheKeys;
			int size = clearedCacheKeys.size();
			for (CacheKey key : cacheKeys) {
				CacheKeyIterator iterator = key.iterator();
				while (!iterator.isEmpty()) {
					CacheKey parent = iterator.next();
					synchronized (clearedCacheKeys) {
						CacheKeyEntry entry = clearedCacheKeys.get(parent);
						if (entry != null) {
							entry.refs--;
							if (entry.refs == 0) {
								clearedCacheKeys.remove(parent);
							}
						}
					}
				}
			}
			size = clearedCacheKeys.size();
			long end = System.nanoTime();
		}
	};

	/**
	 * Every read and write synchronizes on this map, because HashMap is not thread-safe.
	 */
	private Map<CacheKey, CacheKeyEntry> clearedCacheKeys = new HashMap<CacheKey, CacheKeyEntry>();

	private LoadingCache<K, CachedEntry<V>> cache;

	private CacheKeyCacheLoader<K, V> loader;

	private ScheduledExecutorService executor;

	private String name;

	public CacheKeyCache(String cachename, final CacheKeyCacheLoader<K, V> loader) {
		this(cachename, loader, time());
	}

	public CacheKeyCache(String cachename, final CacheKeyCacheLoader<K, V> loader, Util.Duration expireAfter) {
		this.name = cachename;
		this.loader = loader;
		// Entries expire after the given idle time, at most 100000 are held, and every removal is
		// passed to removalListener.
		cache = CacheBuilder.newBuilder().expireAfterAccess(expireAfter.duration, expireAfter.unit).maximumSize(100000).recordStats().removalListener(removalListener)
				.build(new CacheLoader<K, CachedEntry<V>>() {
					@Override
					public CachedEntry<V> load(K key) throws Exception {
						List<CacheKey> cacheKeys = loader.getCacheKeys(key);
						// References are taken before loading, so a clear that arrives during
						// load() has an entry to stamp.
						for (CacheKey cacheKey : cacheKeys) {
							CacheKeyIterator iterator = cacheKey.iterator();
							while (!iterator.isEmpty()) {
								CacheKey parent = iterator.next();
								synchronized (clearedCacheKeys) {
									CacheKeyEntry existingEntry = clearedCacheKeys.get(parent);
									if (existingEntry != null) {
										existingEntry.refs++;
									}
									else {
										existingEntry = new CacheKeyEntry();
										existingEntry.refs = 1;
										clearedCacheKeys.put(parent, existingEntry);
									}
								}
							}
						}
						// The stamp is taken before load(), so a clear handled while the value is
						// loading gets a larger number and makes the new entry stale on its first
						// read: load stamp 5, clear stamp 6, and 6 > 5 invalidates it.
						long t = counter.incrementAndGet();
						V value = loader.load(key);
						CachedEntry<V> entry = new CachedEntry<V>(value, cacheKeys);
						entry.time = t;
						return entry;
					}
				});
		// A single daemon thread named after the cache runs cleanUp() at once and then every 100
		// seconds, followed by printStatus().
		executor = Executors.newScheduledThreadPool(1, new DaemonThreadFactory("CacheKeyCacheScheduled_" + cachename));
		executor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				long start = System.nanoTime();
				cache.cleanUp();
				long end = System.nanoTime();
				if (end - start > 20000) {
					Logga.Debug("Cache", "Slow cleanup in CacheKeyCacheScheduled_" + cachename + ". Took " + (end - start) / 1000 + "ms. ");
				}
				printStatus();
			}
		}, 0, cleanUp.duration, cleanUp.unit);
	}

	@Override
	public void handle(final CacheKey key) {
		long t = counter.incrementAndGet();

		synchronized (clearedCacheKeys) {
			// Keys without a CacheKeyEntry are used by no cached value, so only existing entries
			// are stamped.
			CacheKeyEntry existingEntry = clearedCacheKeys.get(key);
			if (existingEntry != null) {
				existingEntry.t_self = t;
			}
		}

		// Mark every parent key as cleared below it
		CacheKeyIterator iterator = key.iterator();
		while (!iterator.isEmpty()) {
			CacheKey parent = iterator.next();
			synchronized (clearedCacheKeys) {
				CacheKeyEntry existingEntry = clearedCacheKeys.get(parent);
				if (existingEntry != null) {
					existingEntry.t_below = t;
				}
			}
		}
	}

	@Override
	public void reset() {
		// The bookkeeping and the entries are cleared under the same lock; the removal listener
		// then finds no CacheKeyEntry and changes nothing.
		synchronized (clearedCacheKeys) {
			clearedCacheKeys.clear();
			cache.invalidateAll();
		}
	}

	public long size() {
		return cache.size();
	}

	public void printStatus() {
	}

	/**
	 * Returns the value only if no relevant clear is newer than the entry; otherwise it
	 * invalidates the entry and returns null. trie is used only in the log message.
	 */
	private V _get(K key, int trie) {
		try {

			CachedEntry<V> entry = cache.get(key);

			if (key instanceof QueryKey) {
				List<CacheKey> cachekeys = ((QueryKey)key).getCacheKeys();
				if (!entry.cacheKeys.equals(cachekeys)) {
					System.err.println(name + ": Wrong cachekeys! Entry:" + entry.cacheKeys + ". From Query:" + cachekeys);
				}
			}

			// For the entry's own cache key, t_below catches clears of that key and of keys whose
			// hierarchy yields it; for the other keys in its hierarchy only t_self, an exact
			// clear, counts. Example: entry time 5, a handle() that stamps t_below 7 on this key
			// makes 7 > 5, so the entry is invalidated.
			for (CacheKey cacheKey : entry.cacheKeys) {
				CacheKeyIterator iterator = cacheKey.iterator();
				while (!iterator.isEmpty()) {
					CacheKey parent = iterator.next();
					boolean exactlyRightCacheKey = parent.equals(cacheKey);

					CacheKeyEntry existingEntry = null;
					synchronized (clearedCacheKeys) {
						existingEntry = clearedCacheKeys.get(parent);
					}

					// A missing CacheKeyEntry means the bookkeeping was removed after this entry
					// was loaded, for example by reset(), so staleness can't be judged.
					if (existingEntry == null) {
						Logga.Debug("Cache", name + ": No cacheKeyEntry for " + parent + " (after " + trie + " tries). Was probably cleared during load()");
						return null;
					}

					if (exactlyRightCacheKey) {
						if (existingEntry.t_below > entry.time) {
							// Invalidating fires the removal listener, and the next _get reloads
							// the value with a new stamp.
							cache.invalidate(key);
							return null;
						}
					}
					else {
						if (existingEntry.t_self > entry.time) {
							cache.invalidate(key);
							return null;
						}
					}
				}
			}
			return entry.value;
		}
		catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tries up to five times, because a stale or unjudgeable read only invalidates, and an entry
	 * whose value is null also counts as a miss. After five misses the value is loaded straight
	 * from the loader and is not cached.
	 */
	public V get(K key) {
		long start = System.nanoTime();
		int tries = 5;
		for (int i = 0; i < tries; i++) {
			V value = _get(key, i);
			if (value != null) {
				long duration = System.nanoTime() - start;
				return value;
			}
		}

		try {
			Logga.Debug("Cache", name + ": Failed fetching value after " + tries + " tries. Fetching without cache. (Key: " + key + ")");
			return loader.load(key);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
