/*
 * Counts requests, pages and uncached pages through synchronized observe methods, and once start
 * is called a daemon timer writes the three counts as one line every second. The timer task reads
 * and zeroes each counter under the same lock that the observe methods use, so each line holds
 * only the events of the past interval.
 */
package common.statslog;

import common.log.FileLoggaHandler;

import java.util.Timer;
import java.util.TimerTask;

public class RequestStatisticsLog {

	public static final RequestStatisticsLog instance = new RequestStatisticsLog("requests.log");

	private Timer timer = new Timer(true); //Does not prevent shutdown

	private class RequestStatisticsLogSaveTask extends TimerTask {

		private FileLoggaHandler log;

		public RequestStatisticsLogSaveTask(String filename) {
			log = new FileLoggaHandler(filename);
		}

		@Override
		public void run() {
			int r = 0;
			int p = 0;
			int u = 0;

			// Locking the outer instance shares the monitor of the observe methods, so no
			// increment can land between reading a counter and zeroing it. The file write stays
			// outside the lock.
			synchronized (RequestStatisticsLog.this) {
				r = requests;
				requests = 0;

				p = pages;
				pages = 0;

				u = uncachedPages;
				uncachedPages = 0;
			}

			log.log(String.format("{'requests': %d, 'pages': %d, 'uncachedPages': %d}", r, p, u));
		}
	}



	private RequestStatisticsLogSaveTask task;
	private int requests;
	private int pages;
	private int uncachedPages;

	private RequestStatisticsLog(String stateLogFilename) {
		task = new RequestStatisticsLogSaveTask(stateLogFilename);
	}

	public void start() {
		// Call this only once: java.util.Timer rejects a task that has already been scheduled with
		// an IllegalStateException.
		timer.scheduleAtFixedRate(task, 1000, 1000);
	}

	public synchronized void observeRequest() {
		requests++;
	}

	public synchronized void observePage() {
		pages++;
	}

	public synchronized void observeUncachedPage() {
		uncachedPages++;
	}
}
