/*
 * Keeps one Cache of query results per cup id, chosen by the cup id of the query's first cache
 * key, and relays invalidations to those caches. A get for a cup with no cache yet creates one
 * through lock, locks the query's key and returns null. save creates the cup's cache in the same
 * way and stores a copy of the result. Invalidation with cup id 0 reaches every cup; any other cup
 * id reaches cup 0 and its own cup.
 */
package common.cache;

import common.log.Logga;

import db.DataSet;
import db.Query;
import db.QueryParameter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

public class QueryCache implements CacheManagerListener {

	private Map<Integer, Cache<QueryKey, DataSet>> caches = new ConcurrentHashMap<Integer, Cache<QueryKey, DataSet>>();
	
	public DataSet get(Query query, List<QueryParameter> parameters) {
		List<CacheKey> keys = query.getCacheKeys(parameters);
		
		Cache<QueryKey, DataSet> cache = caches.get(keys.get(0).getCupId());
		
		if (cache == null) {
			lock(query, parameters);
			return null;
		}
		
		DataSet ds = cache.get(keys, new QueryKey(query, parameters));
		
		if (ds == null)
			return null;
		
		// The caller receives a copy, not the DataSet held in the cache.
		return ds.copy();
	}
	
	public void save(Query query, List<QueryParameter> parameters, DataSet value) {
		List<CacheKey> keys = query.getCacheKeys(parameters);
		
		int cupId = keys.get(0).getCupId();
		// The check and the put share the caches monitor, so two threads cannot each install a
		// fresh cache for the same cup and discard the other's.
		synchronized (caches) {
			if (!caches.containsKey(cupId)) {
				caches.put(cupId, new Cache<QueryKey, DataSet>());
				Logga.Debug("Cache", "Initiating QueryCache for cupId=" + cupId + " (save)");
			}
		}
		
		// The cache stores value.copy() rather than the caller's DataSet.
		caches.get(cupId).save(keys, new QueryKey(query, parameters), value.copy());
	}
	
	public void unlock(Query query, List<QueryParameter> parameters) {
		List<CacheKey> keys = query.getCacheKeys(parameters);

		caches.get(keys.get(0).getCupId()).unlock(new QueryKey(query, parameters));
	}

	public void lock(Query query, List<QueryParameter> parameters) {
		List<CacheKey> keys = query.getCacheKeys(parameters);
		
		int cupId = keys.get(0).getCupId();
		synchronized (caches) {
			if (!caches.containsKey(cupId)) {
				caches.put(cupId, new Cache<QueryKey, DataSet>());
				Logga.Debug("Cache", "Initiating QueryCache for cupId=" + cupId + " (lock)");
			}
		}
		
		caches.get(cupId).lock(new QueryKey(query, parameters));
	}

	@Override
	public void handle(CacheKey key) {

		if (key.getCupId() != 0) {
			Cache<QueryKey, DataSet> cache = caches.get(0);
			if (cache != null)
				cache.handle(key);

			cache = caches.get(key.getCupId());
			if (cache != null)
				cache.handle(key);
		} else {
			for (Cache<QueryKey, DataSet> cache : caches.values()) {
				cache.handle(key);
			}
		}
	}
	
	@Override
	public void reset() {
		// Each cup's cache is reset in turn, and the caches stay in the map for later use.
		for (int cupId : caches.keySet()) {
			caches.get(cupId).reset();
		}
	}
}
