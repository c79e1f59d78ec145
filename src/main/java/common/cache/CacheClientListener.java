/*
 * Turns CacheKey results of finished tasks into cache invalidations. A null key or the all taint
 * clears every cache, and any other key goes to CacheManager.handle.
 */
package common.cache;

import common.client.ClientTaskListener;
import common.log.Logga;
import common.task.Task;
import common.task.TaskResult;

public class CacheClientListener implements ClientTaskListener {
	private boolean isSyncThread;

	public CacheClientListener() {
		this(false);
	}
	
	public CacheClientListener(boolean isSyncThread) {
		this.isSyncThread = isSyncThread;
	}
	
	@Override
	public boolean handleException(Task task, Exception e) {
		Logga.Debug("Cache", "CacheClientListener encountered: " +e.getMessage() + " in " + task);
		return false;
	}

	@Override
	public boolean notify(Task task, TaskResult result) {
		if (result instanceof CacheKeyTaskResult) {
			CacheKeyTaskResult cktr = (CacheKeyTaskResult) result;
			if (cktr.getKey() == null || cktr.getKey().taint == Taints.all)
			{
			    CacheManager.me().clearAll();
			}
			else
			{
			    CacheKey key = cktr.getKey();
			    CacheManager.me().handle(key);
			    if (isSyncThread && key.taint != Taints.subscription && key.getCupId() == 0) {
			    }
			}
			
			// Returning true marks this result as consumed. Any other result type returns false.
			return true;
		}
		
		return false;
	}

}
