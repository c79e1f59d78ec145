/*
 * Dispatches cache invalidations to registered listeners in priority order. register wraps each
 * listener and its priority in a ListenerContainer and keeps the shared list sorted. handle and
 * clearAll copy the list under its lock and then call every listener outside the lock, so a
 * listener may register or unregister during dispatch without disturbing the loop.
 */
package common.cache;

import common.log.Logga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractCacheManager extends CacheManager {
    protected static class ListenerContainer implements Comparable<ListenerContainer> {
        private CacheManagerListener listener;
        private CacheListenerPriorities priority;
        
        public ListenerContainer(CacheManagerListener listener, CacheListenerPriorities priority) {
            this.listener = listener;
            this.priority = priority;
        }
        
        /**
         * Orders by priority first. Ties fall back to the identity hash code, so two containers
         * with equal priority compare equal only if their hash codes collide.
         */
        public int compareTo(ListenerContainer lc) {
            int eq = priority.compareTo(lc.priority);
            if (eq == 0) eq = new Integer(hashCode()).compareTo(lc.hashCode());
            return eq;
        }
        
        public void handle(CacheKey key) {
            listener.handle(key);
        }
        
        public boolean has(CacheManagerListener listener) {
            return listener.equals(this.listener);
        }
        
        public void reset() {
            listener.reset();
        }
        
        @Override
        public String toString() {
            return listener + " (" + priority + ")";
        }
    }
    
    /**
     * Guarded by its own monitor. register re-sorts it after each add, and unregister only removes
     * entries, so the list stays sorted.
     */
    private List<ListenerContainer> caches = new ArrayList<ListenerContainer>();

    @Override
    public void handle(CacheKey key) {
    	if (key.getCupId() == 1) Logga.Debug("Cache", "handle " + key);
        List<ListenerContainer> list = null;
        boolean debug = false;
        synchronized(caches) {
            list = new ArrayList<ListenerContainer>(caches);
        }
        
    	if (debug) Logga.Debug("Cache", "Clearing caches *****************************");
    	for (ListenerContainer cache:list) {
        	if (debug) Logga.Debug("Cache", "Clearing cache:" + cache);
    		cache.handle(key);
        	if (debug) Logga.Debug("Cache", "Done with:" + cache);
    	}
    }
    
    @Override
    public void clearAll() {
    	Logga.Debug("Cache", "Clear all");
        List<ListenerContainer> list = null;
        synchronized(caches) {
            list = new ArrayList<ListenerContainer>(caches);
        }
        
    	for (ListenerContainer cache:list) {
    		cache.reset();
    	}
    }

    @Override
    public void register(CacheManagerListener cache,CacheListenerPriorities priority) {
        // Removing first keeps each listener in the list at most once, so re-registering with a
        // new priority replaces the old entry.
        unregister(cache);
        synchronized(caches) {
            caches.add(new ListenerContainer(cache, priority));
            Collections.sort(caches);
        }
    }

    @Override
    public void unregister(CacheManagerListener cache) {
        synchronized(caches) {
            // Iterates over a copy because entries are removed from caches inside the loop. Every
            // container wrapping the listener is dropped.
            for (ListenerContainer lc:new ArrayList<ListenerContainer>(caches)) {
                if (lc.has(cache)) caches.remove(lc);
            }
        }
    }
}
