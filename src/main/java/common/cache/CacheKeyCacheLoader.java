/*
 * Loader that also reports which cache keys the value for a key depends on.
 */
package common.cache;

import com.google.common.cache.CacheLoader;

import java.util.List;

public abstract class CacheKeyCacheLoader<K, V> extends CacheLoader<K, V> {
	public abstract List<CacheKey> getCacheKeys(K key);
}
