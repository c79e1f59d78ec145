/*
 * Splits a keyed cache into one CacheKeyCache per cup id and relays cache-manager invalidations to
 * them. Each cache is created on the first get for its cup. get asks the loader for the key's
 * cache keys and takes the cup id of the first one, so the loader must return at least one key. An
 * invalidation with cup id 0 reaches every cache. Any other cup id reaches the cup 0 cache and
 * that cup's own cache.
 */
package common.cache;

import common.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CupIdCacheKeyCache<K, V> implements CacheManagerListener {

    private CacheKeyCacheLoader<K, V> loader;

    private Map<Integer, CacheKeyCache<K, V>> caches = new HashMap<Integer, CacheKeyCache<K, V>>();

    /**
     * This is read only when a cache is created, so setExpiresAfter affects caches made after the
     * call, not existing ones.
     */
    private Util.Duration expiresAfter = CacheKeyCache.time();

    public CupIdCacheKeyCache(CacheKeyCacheLoader<K, V> loader) {
        this.loader = loader;
    }

    public void setExpiresAfter(Util.Duration expiresAfter) {
        this.expiresAfter = expiresAfter;
    }

    /**
     * With create false this returns null for an unseen cup id, so handle never creates caches.
     */
    private synchronized CacheKeyCache<K, V> getCache(int cupId, boolean create) {
        CacheKeyCache<K, V> cache = caches.get(cupId);

        if (cache == null && create) {
            cache = new CacheKeyCache<>("Cache[cupId=" + cupId + "]", loader, expiresAfter);
            caches.put(cupId, cache);
        }

        return cache;
    }

    @Override
    public void handle(CacheKey key) {
        if (key.getCupId() == 0) {
            Collection<CacheKeyCache<K, V>> _caches;

            // The values are copied under the lock so that each handle call runs without holding
            // this monitor.
            synchronized (this) {
                _caches = new HashSet<>(caches.values());
            }

            for (CacheKeyCache<K, V> cache : _caches) {
                cache.handle(key);
            }
        } else {
            CacheKeyCache<K, V> cache;

            cache = getCache(0, false);
            if (cache != null) {
                cache.handle(key);
            }

            cache = getCache(key.getCupId(), false);
            if (cache != null) {
                cache.handle(key);
            }
        }
    }

    @Override
    public synchronized void reset() {
        for (CacheKeyCache<K, V> cache : caches.values()) {
            cache.reset();
        }
    }

    public V get(K key) {
        List<CacheKey> cacheKeys = loader.getCacheKeys(key);
        int cupId = cacheKeys.get(0).getCupId();

        CacheKeyCache<K, V> cache = getCache(cupId, true);

        return cache.get(key);
    }

}
