/*
 * Callback for single cleared keys and for a full reset of the cache.
 */
package common.cache;

public interface CacheManagerListener {
	public void handle(CacheKey key);

	public void reset();
}
