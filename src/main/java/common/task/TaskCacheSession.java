/*
 * Records the cache keys a task's result depends on. It flags the session as tainted when an
 * overlapping key is reported while its listener is registered with CacheManager, between
 * cacheBegin and cacheFinish. Keys are stamped with the current context's cup id.
 */
package common.task;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Taints;
import common.context.Context;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class TaskCacheSession implements Serializable {

    private static final long serialVersionUID = -674495565533928559L;

    private Set<CacheKey> cacheKeys = new HashSet<>();
    /**
     * Once set, tainted is never cleared.
     */
    private boolean tainted = false;

    /**
     * Transient, so the listener is not written out when the session is serialized.
     */
    private transient CacheSessionListener cacheListener = new CacheSessionListener();

    public void cacheMe(Taints taint, int... ids) {
        CacheKey key = new CacheKey(Context.getContext().getCupId(), taint, ids);
        synchronized (cacheKeys) {
            cacheKeys.add(key);
        }
    }

    public void cacheBegin() {
        CacheManager.me().register(cacheListener, CacheManager.CacheListenerPriorities.webRequest);
    }

    public void cacheFinish() {
        CacheManager.me().unregister(cacheListener);
    }

    public void taint() {
        tainted = true;
    }

    public boolean wasTainted() {
        return tainted;
    }

    public Set<CacheKey> getCacheKeys() {
        Set<CacheKey> tmp = null;
        synchronized (cacheKeys) {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // keep adding keys.
            tmp = new HashSet<>(cacheKeys);
        }
        return tmp;
    }

    public void cacheMe(TaskCacheSession cacheSession) {
        synchronized (cacheKeys) {
            cacheKeys.addAll(cacheSession.getCacheKeys());
        }
    }

    private class CacheSessionListener implements CacheManagerListener {

        @Override
        public void handle(CacheKey key) {
            // Once tainted, further cache events are ignored.
            if (!tainted) {
                for (CacheKey key0 : getCacheKeys()) {
                    // An overlap in either direction of affects taints the session.
                    if (key0.affects(key) || key.affects(key0))
                        tainted = true;
                }
            }
        }

        @Override
        public void reset() {
            // A cache reset taints the session unconditionally.
            tainted = true;
        }
    }
}
