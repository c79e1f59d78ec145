/*
 * Wraps a TaskManager so that results of cached tasks are stored and reused, and clears them when
 * cache keys arrive from the cache manager. Tasks that are not cached tasks pass straight through
 * to the wrapped manager. load lets one thread at a time compute a given key, which others wait
 * for briefly, then files the result under the cache keys its session collected. Results are kept
 * per cup id, and handle clears the matching cups. All shared maps are guarded by this object's
 * monitor.
 */
package common.cache;

import common.client.ClientTaskListener;
import common.context.Context;
import common.task.CachedTask;
import common.task.Task;
import common.task.TaskManager;
import common.task.TaskResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TaskCacheWrapper extends TaskManager implements CacheManagerListener {

	public static class CacheTaskResult implements MultiCacheValue<Object> {
		public TaskResult taskResult;
		public Object key;

		public CacheTaskResult(Object key, TaskResult taskResult) {
			this.taskResult = taskResult;
			this.key = key;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof CacheTaskResult)) {
				return false;
			}
			CacheTaskResult t = (CacheTaskResult) obj;
			// Equality and the hash below combine the result and its task key, and the key also
			// serves as the multi-cache key.
			return taskResult.equals(t.taskResult) && key.equals(t.key);
		}

		@Override
		public int hashCode() {
			return taskResult.hashCode() * 17 + key.hashCode();
		}

		@Override
		public Object getMultiCacheKey() {
			return key;
		}
	}

	/**
	 * One multi-cache per cup id, all built on the single results map below, so a clear through
	 * any cup's cache removes entries that load will see.
	 */
	private Map<Integer, MultiCache<Object, CacheTaskResult>> caches = new HashMap<Integer, MultiCache<Object, CacheTaskResult>>();
	private Map<Object, CacheTaskResult> results = new HashMap<Object, CacheTaskResult>();
	/**
	 * Task keys currently being computed, used by load to hold back other threads asking for the
	 * same key.
	 */
	private Set<Object> locks = new HashSet<Object>();

	private TaskManager manager;

	public TaskCacheWrapper(TaskManager manager) {
		this.manager = manager;
		CacheManager.me().register(this, CacheManager.CacheListenerPriorities.task);
	}

	@Override
	public <T extends TaskResult> T runUnhandled(Task task, ClientTaskListener listener) throws Exception {
		if (task instanceof CachedTask) {
			CachedTask cachedTask = (CachedTask) task;
			return load(cachedTask, listener);
		}
		return manager.runUnhandled(task, listener);
	}

	/**
	 * Loads the task. Only one task with this key can run at a time. Any later tasks will wait.
	 */
	@SuppressWarnings("unchecked")
	private <T extends TaskResult> T load(CachedTask cachedTask, ClientTaskListener listener) throws Exception {
		Object key = cachedTask.getKey();
		long time = System.currentTimeMillis();

		// Make sure only one thread will load cache with this key at the
		// time
		synchronized (this) {
			// Waits in 100 ms steps, which release this monitor, until the key's lock is gone or
			// 5000 ms have passed; after the timeout this thread loads the task as well.
			while (locks.contains(key) && (System.currentTimeMillis() - time) < 5000) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (results.containsKey(key)) {
				return (T) results.get(key).taskResult;
			}
			locks.add(key);
		}
		try {
			// Runs outside the monitor, so loads of other keys and incoming clears are not blocked
			// while this task works.
			TaskResult result = manager.runUnhandled(cachedTask, listener);

			// run it normally and then save result in cache
			synchronized (this) {
				MultiCache<Object, CacheTaskResult> cache = getCache(Context.getContext().getCupId());
				// A result whose cache session reports it was tainted is returned but not stored.
				if (!result.cacheSession.wasTainted()) {
					cache.save(result.cacheSession.getCacheKeys(), new CacheTaskResult(key, result));
				}
			}

			return (T) result;
		} finally {
			// The lock is released even when the task throws, so waiting threads do not stall
			// until the timeout.
			synchronized (this) {
				locks.remove(key);
			}
		}
	}

	/**
	 * Creates a cup's cache lazily, and is only called while this monitor is held.
	 */
	private MultiCache<Object, CacheTaskResult> getCache(int cupId) {
		MultiCache<Object, CacheTaskResult> mc = caches.get(cupId);
		if (mc == null) {
			mc = new MultiCache<Object, CacheTaskResult>(results);
			caches.put(cupId, mc);
		}

		return mc;
	}

	@Override
	public synchronized void reset() {
		caches.clear();
		results.clear();
		locks.clear();
		// Wakes threads waiting in load, which then find neither a lock nor a stored result and
		// run the task themselves.
		notifyAll();
	}

	@Override
	public void handle(CacheKey key) {
		clear(key);
	}

	public synchronized void clear(CacheKey key) {
		// A key for cup 7 clears the shared cup 0 cache and cup 7's cache, while a key with cup id
		// 0 clears every cup's cache.
		if (key.getCupId() != 0) {
			MultiCache<Object, CacheTaskResult> cache = caches.get(0);
			if (cache != null) {
				cache.clear(key);
			}
			cache = caches.get(key.getCupId());
			if (cache != null) {
				cache.clear(key);
			}
		} else {
			for (MultiCache<Object, CacheTaskResult> cache : caches.values()) {
				cache.clear(key);
			}
		}
	}
}
