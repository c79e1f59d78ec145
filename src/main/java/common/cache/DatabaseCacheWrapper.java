/*
 * Wraps a Database so that reads of cachable queries go through a per-cup cache. Tainted queries
 * run against the wrapped database and, when clearCache is set, invalidate the cache keys they
 * touch through the CacheManager. On a miss, the cache's loader runs the query on the wrapped
 * database and asks the QueryKey for its cache keys. Transaction calls pass straight through to
 * the wrapped database.
 */
package common.cache;

import common.Util;
import common.log.Logga;

import db.DataSet;
import db.Database;
import db.DatabaseException;
import db.Query;
import db.QueryParameter;

import java.util.List;

public class DatabaseCacheWrapper extends Database {

    private Database database;

    private CupIdCacheKeyCache<QueryKey, DataSet> cache;
    private boolean clearCache;
    private long minExecutionTime = 0;

    public DatabaseCacheWrapper(final Database database, boolean clearCache) {

        this.database = database;
        this.clearCache = clearCache;

        CacheKeyCacheLoader<QueryKey, DataSet> loader = new CacheKeyCacheLoader<QueryKey, DataSet>() {

            @Override
            public DataSet load(QueryKey key) throws Exception {
                return DatabaseCacheWrapper.this.database.runQuery(key.query, key.parameters);
            }

            @Override
            public List<CacheKey> getCacheKeys(QueryKey key) {
                return key.getCacheKeys();
            }
        };

        cache = new CupIdCacheKeyCache<QueryKey, DataSet>(loader);

        // Registration happens in the constructor, before any query can run through this wrapper,
        // so invalidations reach this cache from the start.
        CacheManager.me().register(cache, CacheManager.CacheListenerPriorities.database);
    }

    public DatabaseCacheWrapper(final Database database, boolean clearCache, long minExecutionTime) {
        this(database, clearCache);
        this.minExecutionTime = minExecutionTime;
    }

    public DatabaseCacheWrapper(final Database database) {
        this(database, false);
    }

    public DatabaseCacheWrapper(Database database, Util.Duration expireAfter) {
        this(database, false);

        // This runs after this(...) but before any get, so each per-cup cache, created later and
        // lazily, picks up this expiry.
        cache.setExpiresAfter(expireAfter);
    }

    @Override
    public void begin() throws DatabaseException {
        database.begin();
    }

    @Override
    public void commit() throws DatabaseException {
        database.commit();
    }

    @Override
    public int executeQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {

        // Clearing happens only after the statement has run; if it throws, nothing is cleared.
        int result = database.executeQuery(query, parameters);

        if (query.isTainted() && clearCache) {
            List<CacheKey> cks = query.getCacheKeys(parameters);
            for (CacheKey ck : cks)
                if (ck.taint == Taints.general && ck.getCupId() == 0)
                    Logga.Crash(new Exception("General 0 rensning. ExecQuery: " + query));

            CacheManager.me().clearAll(cks);
        }

        return result;
    }

    @Override
    public void rollback() throws DatabaseException {
        database.rollback();
    }

    @Override
    public DataSet runQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {

        // Tainted takes precedence over cachable, so a tainted query bypasses the cache even if it
        // is also cachable.
        if (query.isTainted()) {

            DataSet ds = database.runQuery(query, parameters);

            if (clearCache) {
                List<CacheKey> cks = query.getCacheKeys(parameters);
                for (CacheKey ck : cks) {
                    if (ck.taint == Taints.general && ck.getCupId() == 0)
                        Logga.Crash(new Exception("General 0 rensning. RunQuery: " + query));
                }

                CacheManager.me().clearAll(cks);
            }

            return ds;
        } else if (query.isCachable()) {
            // On a miss the loader runs the query against the wrapped database, not through this
            // wrapper.
            DataSet ds = cache.get(new QueryKey(query, parameters));

            // Callers get the result of copy() rather than the DataSet held by the cache.
            return ds.copy();
        }

        // Queries that are neither tainted nor cachable go straight to the wrapped database.
        return database.runQuery(query, parameters);
    }
}
