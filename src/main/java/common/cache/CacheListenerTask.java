/*
 * Long-running task that subscribes its task listener to cache-clear events and keeps the task
 * open. run() registers a CacheListenerImpl with external priority and returns KEEP_OPEN; it goes
 * through registerForSocket when the manager is a SocketCacheManager. The listener forwards each
 * cleared key, or a null key for a full reset, as a CacheKeyTaskResult.
 */
package common.cache;

import common.log.Logga;
import common.task.LongRunning;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.net.SocketException;

@MostlyHarmless
@LongRunning(0)
public class CacheListenerTask extends Task {
	private static final long serialVersionUID = 2037757432335667398L;

	private static class CacheListenerImpl implements CacheManagerListener {
		private TaskListener listener;

		@Override
		public void handle(CacheKey key) {
			try {
				listener.notify(new CacheKeyTaskResult(key));
			}
			catch (SocketException e) {
				Logga.Debug("Cache", "Exception " + e.getMessage() + " caught sending clear cache event");
				CacheManager.me().unregister(this);
			}
			catch (Exception e) {
				Logga.Debug("Cache", "Exception " + e.getMessage() + " caught sending clear cache event");
				Logga.Crash(e);
			}
		}

		public CacheListenerImpl(TaskListener listener) {
			this.listener = listener;
		}

		@Override
		public void reset() {
			try {
				Logga.Debug("Cache", "Sending total clear cache event...");
				// The null key tells the receiver to clear everything.
				listener.notify(new CacheKeyTaskResult(null));
			}
			catch (SocketException e) {
				Logga.Debug("Cache", "Exception " + e.getMessage() + " caught sending clear cache event");
				CacheManager.me().unregister(this);
			}
			catch (Exception e) {
				Logga.Debug("Cache", "Exception " + e.getMessage() + " caught sending clear cache event");
				Logga.Crash(e);
			}
		}
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		CacheManager cm = CacheManager.me();
		if (cm instanceof SocketCacheManager) {
			((SocketCacheManager) cm).registerForSocket(new CacheListenerImpl(listener), CacheManager.CacheListenerPriorities.external);
		}
		else {
			cm.register(new CacheListenerImpl(listener), CacheManager.CacheListenerPriorities.external);
		}
		return KEEP_OPEN;
	}
}
