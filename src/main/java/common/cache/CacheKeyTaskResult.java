/*
 * Task result carrying one cleared cache key; a null key stands for a full reset.
 */
package common.cache;

import common.task.TaskResult;

public class CacheKeyTaskResult extends TaskResult {

	private CacheKey key;

	public CacheKeyTaskResult(CacheKey key) {
		this.key = key;
	}

	public CacheKey getKey() {
		return key;
	}
}
