/*
 * Connects BulkTask subclasses to BulkCache. getValue lazily builds one BulkCache.Bulk per task
 * class, keeps it in a synchronized map, and asks BulkCache for the value of a key. The Bulk
 * adapter creates a fresh task instance by reflection for each create or fill call and runs it
 * through TaskManager. It then copies every returned item, with the cache keys recorded while
 * producing it, into the BulkMap. A task run without a context yields only its own key; with a
 * context, getBulkKeys expands that key into a batch. groupBy goes to one shared instance made
 * when the Bulk is built.
 */
package common.task;

import common.cache.BulkCache;
import common.cache.CacheKey;
import common.log.Logga;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BulkTaskManager {

	private static BulkTaskManager me = new BulkTaskManager();

	public static BulkTaskManager me() {
		return me;
	}

	/**
	 * One Bulk adapter per task class; reads and writes happen only while synchronized on this map
	 * in getValue.
	 */
	private Map<Class<? extends BulkTask<?, ?, ?>>, BulkCache.Bulk<?, ?, ?>> bulks = new HashMap<>();

	private BulkTaskManager() {
	}

	public static class BulkTaskResultItem<V extends Serializable, K extends Serializable> implements Serializable {
		public final K key;
		public final V value;
		public final Set<CacheKey> cacheKeys;

		public BulkTaskResultItem(K key, V value, Set<CacheKey> cacheKeys) {
			this.key = key;
			this.value = value;
			this.cacheKeys = cacheKeys;
		}
	}

	public static class BulkTaskResult<V extends Serializable, K extends Serializable> extends TaskResult {

		private static final long serialVersionUID = -8299918662568435716L;

		private List<BulkTaskResultItem<V, K>> items = new ArrayList<>();

		public void add(K key, V value, Set<CacheKey> cacheKeys) {
			items.add(new BulkTaskResultItem(key, value, cacheKeys));
		}
	}

	static public abstract class BulkTask<K extends Serializable, V extends Serializable, Group> extends Task {

		private static final long serialVersionUID = -7663565073223962439L;

		private List<? extends K> keys = new ArrayList<>();
		/**
		 * Stays null for a single-key create; fill sets it so that run expands key through
		 * getBulkKeys.
		 */
		private V context;

		/**
		 * Set by the Bulk adapter before the task runs; it is the starting key for the run.
		 */
		protected K key;

		@Override
		final public TaskResult run(TaskListener listener) throws Exception {
			BulkTaskResult<V, K> result = new BulkTaskResult<>();
			// With a context the batch comes from getBulkKeys; without one the run yields exactly
			// one item, for key.
			if (context != null)
				keys = getBulkKeys(key, context);
			else
				keys = Collections.singletonList(key);
			for (K key : keys) {
				// each key collects its cache keys in its own session
				TaskCacheSession cs = new TaskCacheSession();
				cs.cacheBegin();
				V v = createValue(key, listener, cs);
				cs.cacheFinish();
				// Each item carries only the keys recorded in its own session, so a value's cache
				// dependencies are tracked per key rather than per batch.
				result.add(key, v, cs.getCacheKeys());
			}
			return result;
		}

		abstract protected V createValue(K key, TaskListener listener,
										 TaskCacheSession cs) throws Exception;

		abstract protected List<? extends K> getBulkKeys(K key, V context);

		abstract protected Group groupBy(K key, V value);
	}

	public <K extends Serializable, V extends Serializable, Group> V getValue(
			Class<? extends BulkTask<K, V, Group>> task,
			K key) {

		BulkCache.Bulk<K, V, Group> bulk;
		synchronized (bulks) {
			// The first call for a task class builds its Bulk; later calls reuse it.
			if (!bulks.containsKey(task))
				bulks.put(task, getBulk(task));
			bulk = (BulkCache.Bulk<K, V, Group>) bulks.get(task);
		}

		// The map lock is released before this lookup, so creating a value does not hold up
		// lookups for other task classes.
		return BulkCache.me().getValue(bulk, key);
	}

	private static <K extends Serializable, V extends Serializable, Group>
	BulkCache.Bulk<K, V, Group> getBulk(
			Class<? extends BulkTask<K, V, Group>> task) {

		try {
			Logga.Debug("BulkTaskManager", "Creating Bulk for " + task);
			// getConstructor needs a public no-argument constructor; any reflection failure is
			// wrapped in a RuntimeException below.
			final Constructor<? extends BulkTask<K, V, Group>> constructor = task.getConstructor();
			constructor.setAccessible(true);
			// This shared instance is used only for groupBy; create and fill each build their own
			// task.
			final BulkTask<K, V, Group> instance = constructor.newInstance();

			return new BulkCache.Bulk<K, V, Group>() {

				@Override
				public Group groupBy(K key, V value) {
					return instance.groupBy(key, value);
				}

				@Override
				public void create(K key, BulkCache.BulkMap<K, V> map) {
					try {
						BulkTask<K, V, Group> task = constructor.newInstance();
						task.key = key;

						BulkTaskResult<V, K> taskResult = TaskManager.me().run(task);

						// create sets no context, so run returns a single item and index 0 is the
						// value for key.
						BulkTaskResultItem<V, K> result = taskResult.items.get(0);
						map.put(result.key, result.value, result.cacheKeys);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}

				@Override
				public void fill(K key, V context, BulkCache.BulkMap<K, V> map) {
					try {
						BulkTask<K, V, Group> task = constructor.newInstance();
						task.context = context;
						task.key = key;

						Logga.Debug("BulkCache", "Filling bulk (" + task + ") using bulk task");

						BulkTaskResult<V, K> taskResult = TaskManager.me().run(task);

						// Counts the items only for the debug log that follows.
						int i = 0;
						for (BulkTaskResultItem<V, K> result : taskResult.items) {
							map.put(result.key, result.value, result.cacheKeys);
							i++;
						}

						Logga.Debug("BulkCache", "Filled bulk (" + task + ") using bulk task with " + i + " items");

					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
