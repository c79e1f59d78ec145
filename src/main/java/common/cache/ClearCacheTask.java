/*
 * Timer task that clears the whole cache through the given manager and logs exceptions instead of
 * throwing them, since an uncaught exception would cancel the timer.
 */
package common.cache;

import common.log.Logga;

import java.util.TimerTask;

public class ClearCacheTask extends TimerTask {
	private CacheManager cm;

	public ClearCacheTask(CacheManager cm) {
		this.cm = cm;
	}

	@Override
	public void run() {
		try {
			Logga.Debug("ClearCacheTask", "Clearing the cache...");
			cm.clearAll();
		}
		catch (Exception e) {
			Logga.Crash(e);
		}
	}
}
