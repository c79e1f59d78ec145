/*
 * Stands in as a cache manager that keeps no cache and holds no listeners: each operation only
 * writes a debug log line naming the call and its arguments.
 */
package common.cache;

import common.log.Logga;

public class SimpleCacheManager extends CacheManager {
	@Override
	public void clear(CacheKey key) {
		Logga.Debug("Cache", "SimpleCacheManager: clear(" + key + ")");
	}

	@Override
	public void broadcastClear(CacheKey key) {
		Logga.Debug("Cache", "SimpleCacheManager: broadcast clear(" + key + ")");
	}

	@Override
	public void handle(CacheKey key) {
		Logga.Debug("Cache", "SimpleCacheManager: handle(" + key + ")");
	}

	@Override
	public void register(CacheManagerListener listener, CacheManager.CacheListenerPriorities priority) {
		Logga.Debug("Cache", "SimpleCacheManager: register(" + listener + "," + priority + ")");
	}

	@Override
	public void unregister(CacheManagerListener listener) {
		Logga.Debug("Cache", "SimpleCachManager: unregister(" + listener + ")");
	}

	@Override
	public void clearAll() {
		Logga.Debug("Cache", "SimpleCachManager: clearAll()");
	}
}
