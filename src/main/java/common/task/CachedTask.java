/*
 * Base for tasks whose result records cache dependencies. run wraps the subclass's run in a
 * TaskCacheSession that is registered with CacheManager for the duration of the call. It then
 * attaches that session to any non-null result.
 */
package common.task;

import common.cache.Key;

public abstract class CachedTask extends Task {

	@Override
	final public TaskResult run(TaskListener listener) throws Exception {
		TaskCacheSession cs = new TaskCacheSession();
		cs.cacheBegin();
		TaskResult result = run(listener, cs);
		cs.cacheFinish();
		if (result != null)
			result.setCacheSession(cs);
		return result;
	}

	abstract protected TaskResult run(TaskListener listener, TaskCacheSession session) throws Exception;

	abstract public Object getKey();

	protected Object createKey(Object... args) {
		return new Key(getClass(), args);
	}
}
