/*
 * Client-side cache manager that receives clears from a server and sends out its own. The
 * constructor starts a daemon thread that runs a CacheListenerTask through the task manager and
 * starts it again whenever it ends or fails. broadcastClear() sends a BroadcastClearCacheTask,
 * whose run() calls broadcastClear on the manager where it runs. clear() handles the key only
 * locally.
 */
package common.cache;

import common.log.Logga;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

public class ClientCacheManager extends AbstractCacheManager {
	private class CacheListenerThread extends Thread {
		public CacheListenerThread() {
			super("CacheListenerThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			// Loops forever: OutOfMemoryError is rethrown and ends the thread, other errors wait
			// 10 seconds before reconnecting, and exceptions reconnect at once.
			while (true) {
				try {
					TaskManager.me().run(new CacheListenerTask(), new CacheClientListener());
				}
				catch (Exception e) {
					if ("Client closed".equals(e.getMessage()))
						e.printStackTrace();
					Logga.Crash(e);
				}
				catch (OutOfMemoryError e) {
					throw e;
				}
				catch (Error e) {
					Logga.Crash(e);
					try {
						Thread.sleep(10000);
					}
					catch (InterruptedException x) {
					}
				}

				Logga.Debug("Cache", "Restarting cache listener!");
			}
		}
	}

	public static class BroadcastClearCacheTask extends Task {
		private static final long serialVersionUID = -2181180653249801812L;

		private CacheKey key;

		public BroadcastClearCacheTask(CacheKey key) {
			this.key = key;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			CacheManager.me().broadcastClear(key);
			return null;
		}
	}

	public ClientCacheManager() {
		Thread thread = new CacheListenerThread();
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void clear(CacheKey key) {
		Logga.Debug("Cache", "Local call to clear(" + key + ") in ClientCacheManager");
		handle(key);
	}

	@Override
	public void broadcastClear(CacheKey key) {
		// Clearing the general taint with cup id 0 is logged as a crash but is still broadcast.
		if (key.taint == Taints.general && key.getCupId() == 0)
			Logga.Crash(new RuntimeException("Clearing general with cupId 0"));
		Logga.Debug("Cache", "Local call to clear(" + key + ") in ClientCacheManager");
		TaskManager.me().run(new BroadcastClearCacheTask(key));
	}
}
