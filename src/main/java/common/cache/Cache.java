/*
 * Holds values in a tree whose paths follow CacheKeys, so clearing one key drops every value
 * stored under its path. It also makes concurrent readers of a missing key wait while one of them
 * computes the value. A get that misses locks the key, and other getters for that key then wait up
 * to 5 seconds until save, unlock, clear or reset wakes them. The caller that received null is
 * therefore expected to save or unlock.
 */
package common.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cache<Key, Value> implements CacheManagerListener {
	
	private static class CacheTreeNode<Key, Value> {
		private Map<Key, Value> values = new HashMap<Key, Value>();
		private Map<CacheKey, CacheTreeNode<Key, Value>> children = new HashMap<CacheKey, CacheTreeNode<Key, Value>>();
		
		public CacheTreeNode() {
			
		}
		
		/**
		 * Walks one child per CacheKey the iterator yields and looks the key up in the node where
		 * the iterator runs out. A missing child means a miss.
		 */
		public Value get(CacheKeyIterator iterator, Key key) {
			if (iterator.isEmpty()) 
				return values.get(key);
			
			CacheKey cacheKey = iterator.next();
			CacheTreeNode<Key, Value> child = children.get(cacheKey);
			
			if (child != null)
				return child.get(iterator, key);
			
			return null;
		}
		
		public void save(CacheKeyIterator iterator, Key key, Value value) {
			if (iterator.isEmpty()) {
				values.put(key, value);
			} else {
				CacheKey cacheKey = iterator.next();
				CacheTreeNode<Key, Value> child = children.get(cacheKey);
				if (child == null) {
					child = new CacheTreeNode<Key, Value>();
					children.put(cacheKey, child);
				}
				child.save(iterator, key, value);
			}
		}
		
		/**
		 * Drops the values of every node along the path and, at its end, the whole subtree below
		 * it.
		 */
		public void clear(CacheKeyIterator iterator) {
			values.clear();
			if (iterator.isEmpty()) {
				children.clear();
			} else {
				CacheKey cacheKey = iterator.next();
				CacheTreeNode<Key, Value> child = children.get(cacheKey);
				if (child != null) {
					child.clear(iterator);
				}
			}
		}
		
	}

	private CacheTreeNode<Key, Value> root;
	private Set<Key> locked = new HashSet<Key>();

	public Cache() {
		root = new CacheTreeNode<Key, Value>();
	}
	
	/**
	 * Save a value in the cache for the give key. When the value needs to be
	 * cleared when "id:11" receives an update then the cacheKey should be "id:11"
	 * 
	 * @param cacheKey
	 * @param key
	 * @param value
	 */
	public synchronized void save(CacheKey cacheKey, Key key, Value value) {
		locked.remove(key);
		root.save(cacheKey.iterator(), key, value);
		notifyAll();
	}
	
	public synchronized void save(Collection<CacheKey> keys, Key key, Value value) {
		locked.remove(key);
		for (CacheKey cacheKey : keys) {
			root.save(cacheKey.iterator(), key, value);
		}
		notifyAll();
	}
	
	public synchronized Value get(CacheKey cacheKey, Key key) {
		long time = System.currentTimeMillis();
		// Waits in steps of 1 second for about 5 seconds at most. After that deadline the lock is
		// ignored and the tree is read anyway.
		while (locked.contains(key) && System.currentTimeMillis() < time + 5000) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Value value = root.get(cacheKey.iterator(), key);
		if (value == null) {
			locked.add(key);
		}
		return value;
	}
	
	/**
	 * Retrieve from cache if all the cacheKeys are available
	 * @param cacheKeys
	 * @param key
	 * @return
	 */
	public synchronized Value get(List<CacheKey> cacheKeys, Key key) {
		long time = System.currentTimeMillis();
		while (locked.contains(key) && System.currentTimeMillis() < time + 5000) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Value value = null;
		// A value is returned only if one is found under every cache key, and it is the one from
		// the last key. The first miss locks the key.
		for (CacheKey cacheKey : cacheKeys) {
			value = root.get(cacheKey.iterator(), key);
			if (value == null) {
				locked.add(key);
				return null;
			}
		}
		return value;
	}
	
	/**
	 * All the paths starting with the given key will be removed 
	 * from the cache.
	 * 
	 * @param key
	 */
	public synchronized void clear(CacheKey key) {
		root.clear(key.iterator());
		// Releases every lock, not only those under the cleared path, so all waiting readers
		// re-read.
		locked.clear();
		notifyAll();
	}

	public synchronized void lock(Key key) {
		locked.add(key);
	}
	
	public synchronized void unlock(Key key) {
		locked.remove(key);
		notifyAll();
	}
	
	@Override
	public void handle(CacheKey key) {
		clear(key);
	}

	@Override
    public synchronized void reset() {
		root = new CacheTreeNode<Key, Value>();
		locked.clear();
		notifyAll();
	}
}
