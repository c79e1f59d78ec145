/*
 * Caches values produced by pluggable Bulk loaders and prefetches related values in the
 * background. getValue registers each Bulk by its list position and looks the key up in the shared
 * cacheValues map. On a miss it builds the single value with create, saves it in the MultiCache of
 * the current cup id, and queues a MonitorItem. Three daemon BulkThreads take queued items, work
 * out each item's group and statistics, and call fill to load more values of that group, while
 * CacheManager callbacks clear or reset the per-cup caches.
 */
package common.cache;

import common.HashMatrix;
import common.Util;
import common.cache.CacheManager.CacheListenerPriorities;
import common.context.ClientContext;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulkCache {
	
	private static class BulkMapSingle<Key, Value> implements BulkMap<Key, Value> {
		public Key key;
		public Value value;
		public Collection<CacheKey> cacheKeys;
		
		@Override
		public void put(Key key, Value value, CacheKey... cacheKeys) {
			this.key = key;
			this.value = value;
			this.cacheKeys = Arrays.asList(cacheKeys);
		}

		@Override
		public void put(Key key, Value value, Collection<CacheKey> cacheKeys) {
			this.key = key;
			this.value = value;
			this.cacheKeys = cacheKeys;
		}
	}
	
	public interface BulkMap<Key, Value> {
		public void put(Key key, Value value, CacheKey... cacheKeys);
		public void put(Key key, Value value, Collection<CacheKey> cacheKeys);
	}

	public static abstract class Bulk<Key, Value, Group> {
		/**
		 * Number of create calls currently running for this bulk across all threads, changed only
		 * through the synchronized methods below.
		 */
		public int runningCount = 0;
		
		public abstract Group groupBy(Key key, Value value);
		public abstract void create(Key key, BulkMap<Key, Value> map);
		public abstract void fill(Key requestedKey, Value context, BulkMap<Key, Value> map);
		
		public synchronized void increaseRunningCount() {
			runningCount ++;
		}
		
		public synchronized void decreaseRunningCount() {
			runningCount --;
			notifyAll();
		}
		
		/**
		 * Returns true at once while fewer than 5 creates run. Otherwise it blocks until
		 * decreaseRunningCount notifies or an interrupt arrives, then returns false. getValue then
		 * re-reads the cache before asking again, so a waiting caller may find a value another
		 * thread has just stored.
		 */
		public synchronized boolean canCreateSingle() {
			if (runningCount < 5) return true;
			try {
				wait();
			} catch (InterruptedException ignore) {
			}
			return false;
		}
	}
	
	public static class BulkKey {
		private int bulkIndex;
		private Object key;

		public BulkKey(int bulkIndex, Object key) {
			this.bulkIndex = bulkIndex;
			this.key = key;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof BulkKey) {
				BulkKey other = (BulkKey)obj;
				return Util.equals(other.bulkIndex, bulkIndex) && Util.equals(other.key, key);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Example: bulkIndex 2 with a key whose hash is 5 gives 2*79 + 11*5 = 213.
			return bulkIndex * 79 + 11 * key.hashCode();
		}
		
		@Override
		public String toString() {
			return bulkIndex + ":" + key;
		}
	}
	
	public static class BulkValue implements MultiCacheValue<BulkKey> {
		private BulkKey key;
		private Object value;
		
		public BulkValue(BulkKey key, Object value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public BulkKey getMultiCacheKey() {
			return key;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof BulkValue) {
				BulkValue other = (BulkValue)obj;
				return Util.equals(other.key, key) && Util.equals(other.value, value);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			int keyHashCode = key == null ? 0 : key.hashCode();
			int valueHashCode = value == null ? 0 : value.hashCode();
			return keyHashCode * 13 + 11 *valueHashCode;
		}
	}
	
	private class MonitorItem {
		private Object groupBy;
		private BulkStatistics bulkStatistics;
		private boolean first;
		
		private int bulkIndex;
		private Object context;
		private Object key;
		
		public MonitorItem(int bulkIndex, Object context, Object key) {
			this.bulkIndex = bulkIndex;
			this.context = context;
			this.key = key;
		}
		
		/**
		 * Runs inside Monitor.get while its lock is held, so the three threads check and set
		 * isFilled one at a time. Only the first item taken for a given bulk and group sees first
		 * as true, until the statistics are cleared.
		 */
		public void init() {
			groupBy = getGroupBy(bulkIndex, key, context);
			bulkStatistics = getStatistics(bulkIndex, groupBy);
			first = !bulkStatistics.isFilled;
			bulkStatistics.isFilled = true;
		}
	}
	
	private static class Monitor {
		private List<MonitorItem> items = new ArrayList<MonitorItem>();
		
		public synchronized void add(MonitorItem item) {
			items.add(item);
			notifyAll();
		}
		
		/**
		 * Blocks until an item is queued, then hands items out first-in first-out. Interrupts are
		 * ignored and the wait resumes.
		 */
		public synchronized MonitorItem get() {
			while (items.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException ignore) {
				}
			}
			
			MonitorItem i = items.remove(0);
			i.init();
			return i;
		}
	}
	
	private class BulkThread extends Thread {
		public BulkThread() {
			super("BulkThread");
			setDaemon(true);
		}
		
		@Override
		public void run() {
			while(true) {
				try {
					MonitorItem i = monitor.get();
					Bulk bulk = bulks.get(i.bulkIndex);
					// context holds the value that getValue just created. A null value leaves
					// nothing to fill from.
					if (i.context != null) {
						Object groupBy = i.groupBy;
						BulkStatistics bulkStatistics = i.bulkStatistics;
						
						// Fills the first time a group is seen, and afterwards only while the
						// group holds more than 100 fewer entries than its peak. Example: with
						// peak 500 and 350 current, 450 < 500, so it fills. With 450 current, 550
						// is not below 500, so the item is dropped.
						if (i.first || bulkStatistics.currentCount + 100 < bulkStatistics.maxCount) {
							Logga.Debug("BulkCache", "Filling cache? (" + i.key + "[g:" + groupBy + "]=>" + i.context + ") " + bulkStatistics.currentCount + "/" + bulkStatistics.maxCount + " filled:" + bulkStatistics.isFilled);
							fillBulk(i.bulkIndex, i.key, i.context, groupBy, bulk);
							Logga.Debug("BulkCache", "Cache Filled (" + i.key + "[g:" + groupBy + "]=>" + i.context + ") " + bulkStatistics.currentCount + "/" + bulkStatistics.maxCount + " filled:" + bulkStatistics.isFilled);
						}
					}
				} catch (Exception e) {
					// A failure is logged and the thread pauses 5 seconds before taking the next
					// item, so the loop keeps running.
					Logga.Crash(e);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ignore) {
						ignore.printStackTrace();
					}
					
				}
			}
		}
	}
	
	/**
	 * Counters per bulk and group. currentCount is the number of entries in cacheValues, maxCount
	 * is the highest currentCount reached, and isFilled records that a fill item for the group was
	 * already taken.
	 */
	public class BulkStatistics {
		public int maxCount;
		public int currentCount;
		public volatile boolean isFilled;
	}

	private Map<Integer, MultiCache<BulkKey, BulkValue>> caches = new HashMap<Integer, MultiCache<BulkKey,BulkValue>>();
	private List<Bulk<?, ?, ?>> bulks = new ArrayList<Bulk<?,?,?>>();
	private HashMatrix<Integer, Object, BulkStatistics> statistics = new HashMatrix<Integer, Object, BulkStatistics>();
	/**
	 * One map handed to every per-cup MultiCache. Its overrides keep statistics in step with
	 * insertions and removals.
	 */
	private Map<BulkKey, BulkValue> cacheValues;
	/**
	 * Memoizes the group of each value, keyed by the value itself rather than its key, so equal
	 * values share one group.
	 */
	private Map<Object, Object> groupBy = Collections.synchronizedMap(new HashMap<Object, Object>()); 
	private Monitor monitor = new Monitor();
	
	private static BulkCache me;

	public synchronized static BulkCache me() {
		if (me == null) me = new BulkCache();
		return me;
	}
	
	private BulkCache() {
		cacheValues = Collections.synchronizedMap(new HashMap<BulkKey, BulkValue>(){
			@Override
			public BulkValue put(BulkKey key, BulkValue value) {
				// Only a new key whose group is known is counted. Replacing an existing key leaves
				// the counts alone, and maxCount follows each new peak.
				if (value != null) {
					Object groupBy = getGroupBy(value);
					if (groupBy != null && !containsKey(key)) {
						BulkStatistics s = getStatistics(key.bulkIndex, groupBy);
						s.currentCount ++;
						if (s.currentCount > s.maxCount) s.maxCount = s.currentCount;
					}	
				}
				
				return super.put(key, value);
			};
			
			@Override
			public BulkValue remove(Object key) {
				BulkValue value = super.remove(key);
				if (value != null) {
					Object groupBy = getGroupBy(value);
					
					BulkStatistics s = getStatistics(((BulkKey)key).bulkIndex, groupBy);
					s.currentCount --;
				}
				return value;
			};
			
			@Override
			public void clear() {
				super.clear();
				// Dropping the statistics along with the values makes the next item for every
				// group count as first again.
				statistics.clear();
			};
		});
		
		CacheManager.me().register(new CacheManagerListener() {
			@Override
			public void reset() {
				BulkCache.this.reset();
			}
			
			@Override
			public void handle(CacheKey key) {
				BulkCache.this.handle(key);
			}
		}, CacheListenerPriorities.match);
		
		new BulkThread().start();
		new BulkThread().start();
		new BulkThread().start();
	}
	
	private void reset() {
		Collection<MultiCache> values = new ArrayList<MultiCache>();
		synchronized(this) {
			values.addAll(caches.values());
		}
		
		for (MultiCache c:values)
			c.reset();
	}
	
	private void handle(CacheKey key) {
		int cupId = key.getCupId();
		// A key with cup id 0 is cleared in every cup's cache. Any other key is cleared in the cup
		// 0 cache and in its own cup's cache, where these exist.
		if (cupId == 0) {
			Collection<MultiCache> values = new ArrayList<MultiCache>();
			synchronized(this) {
				values.addAll(caches.values());
			}
			
			for (MultiCache c:values)
				c.clear(key);
		} else {
			MultiCache<BulkKey, BulkValue> cache = null;
			synchronized(this) {
				cache = caches.get(0);
			}
			if (cache != null)
				cache.clear(key);

			synchronized(this) {
				cache = caches.get(key.getCupId());
			}
			if (cache != null)
				cache.clear(key);
		}
	}
	
	/**
	 * Creates the cup's MultiCache lazily over the shared cacheValues map. It is synchronized on
	 * this, the same lock handle and reset take to read caches.
	 */
	private synchronized MultiCache<BulkKey, BulkValue> getCache(int cupId) {
		if (!caches.containsKey(cupId)) {
			MultiCache<BulkKey, BulkValue> cache = new MultiCache<BulkCache.BulkKey, BulkCache.BulkValue>(cacheValues); 
			caches.put(cupId, cache);
		}
		
		return caches.get(cupId);
	}
	
	private Object getGroupBy(BulkValue value) {
		return getGroupBy(value.key.bulkIndex, value.key.key, value.value);
	}
	
	private Object getGroupBy(int bulkIndex, Object key, Object value) {
		// The Bulk's groupBy runs once per distinct value. Later calls, including those from the
		// map overrides, reuse the stored result.
		if (!groupBy.containsKey(value)) {
			Bulk bulk = bulks.get(bulkIndex);
			groupBy.put(value, bulk.groupBy(key, value));
		}
		
		return groupBy.get(value);
	}
	
	private BulkStatistics getStatistics(int bulkIndex, Object groupBy) {
		synchronized(statistics) {
			if (!statistics.containsKey(bulkIndex, groupBy)) {
				statistics.put(bulkIndex, groupBy, new BulkStatistics());
			}
		}
		
		return statistics.get(bulkIndex, groupBy);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <K, V> V getValue(Bulk<K, V, ?> bulk, K key) {
		synchronized(bulks) {
			// A bulk's index is its position in bulks, fixed at first use. It becomes the
			// bulkIndex part of every BulkKey for that bulk.
			if (!bulks.contains(bulk)) {
				bulks.add(bulk);
				Logga.Debug("BulkCache", "Added bulk " + bulk + " at " + bulks.indexOf(bulk));
			}
		}
		
		// Only client contexts use the cache. Every other context builds the value directly on
		// each call.
		if (Context.getContext() instanceof ClientContext || Context.getContext() instanceof DeveloperClientContext) {
			int bulkIndex = bulks.indexOf(bulk);
			V value = null;
			while(value == null) {
				BulkValue bulkValue = cacheValues.get(new BulkKey(bulkIndex, key));
				if (bulkValue != null) value =(V) bulkValue.value;
				if (value == null && bulk.canCreateSingle()) break;
			}
			
			if (value == null) {
				BulkMapSingle map = createSingle(key, bulk);
				value = (V) map.value;
				getCache(Context.getContext().getCupId()).save(map.cacheKeys, new BulkValue(new BulkKey(bulkIndex, key), value));
				// Queues a background fill that uses the created value as the context passed to
				// Bulk.fill.
				monitor.add(new MonitorItem(bulkIndex, value, key));
			}
			
			return value;
		} else {
			BulkMapSingle map = createSingle(key, bulk);
			return (V) map.value;
		}
	}

	private <K, V> BulkMapSingle<K, V> createSingle(Object key, Bulk<K, V, ?> bulk) {
		BulkMapSingle<K, V> map = new BulkMapSingle<K, V>();
		// The count is lowered in finally, so a failing create still decrements it and wakes
		// waiters.
		bulk.increaseRunningCount();
		try {
			bulk.create((K) key, map);
		} finally {
			bulk.decreaseRunningCount();
		}
		return map;
	}
	
	
	private <K, V> void fillBulk(final int bulkIndex, Object key, Object context, Object groupBy, Bulk<K, V, ?> bulk) {
		bulk.fill((K) key, (V)context, new BulkMap<K, V>() {
			@Override
			public void put(K key, V value, CacheKey... cacheKeys) {
				put(key, value, Arrays.asList(cacheKeys));
			}

			@Override
			public void put(K key, V value, Collection<CacheKey> cacheKeys) {
				// Each filled value is assigned the group being filled before it is saved, so the
				// cacheValues put counts it under that group without calling the Bulk's groupBy.
				BulkCache.this.groupBy.put(value, groupBy);
				
				BulkCache.this.getCache(Context.getContext().getCupId()).save(cacheKeys, new BulkValue(new BulkKey(bulkIndex, key), value));
			}
		});
	}
}
