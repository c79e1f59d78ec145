/*
 * Keeps per-cup daemon threads that, every 30 seconds while their active flag is set, clear the
 * cup's match-tainted cache entries both locally and through broadcastClear. start creates a cup's
 * thread once and only reactivates it on later calls. stop just clears the flag, so the thread
 * keeps sleeping and can be resumed. The task lets start and stop run through the task system.
 */
package modules.web.core;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.HashMap;
import java.util.Map;

public class UglyClearer {
	
	public static class UglyClearerThread extends Thread {

		private int cupId;
		private boolean active = true;

		public UglyClearerThread(int cupId) {
			setDaemon(true);
			this.cupId = cupId;
		}

		
		public void setActive(boolean isActive) {
			this.active = isActive;
		}

		
		@Override
		public void run() {
			while (true) {
				try {
					if (active) {
						CacheManager.me().clear(new CacheKey(cupId, Taints.match));
						CacheManager.me().broadcastClear(new CacheKey(cupId, Taints.match));
						System.out.println("CLEARED " + cupId);
					}
					Thread.sleep(1000 * 30);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	private static Map<Integer, UglyClearerThread> threads = new HashMap<Integer, UglyClearerThread>();
	
	public  static void start(int cupId) {
		UglyClearerThread t = threads.get(cupId);
		if (t == null) {
			t = new UglyClearerThread(cupId);
			threads.put(cupId, t);
			t.start();
		}
		t.active = true;
	}
	public  static void stop(int cupId) {
		UglyClearerThread t = threads.get(cupId);
		if (t != null) {
			t.active = false;
		}
	}

	
	public static class UglyClearerStartStopTask extends Task {
		
		private static final long serialVersionUID = -2122862465274042348L;
		private int cupId;
		private boolean start;

		public UglyClearerStartStopTask(int cupId, boolean start) {
			this.cupId = cupId;
			this.start = start;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			if (start)
				UglyClearer.start(cupId);
			else
				UglyClearer.stop(cupId);
			return null;
		}
		
	}

}
