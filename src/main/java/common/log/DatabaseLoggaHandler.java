/*
 * Stores external request records in the database through ExternalRequestsLog, and inherits no-op
 * log, debug and crash methods from the adapter. logRequest only copies its arguments into a
 * RequestToLog and queues it, so the caller does not wait for the insert. A single daemon worker,
 * started in the constructor, takes records in FIFO order and inserts them one at a time.
 */
package common.log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import modules.web.ExternalRequestsLog;

public class DatabaseLoggaHandler extends LoggaHandlerAdapter {

	private static class RequestToLog {
		private String url;
		private long requestdate;
		private long responsedate;
		private int responseStatus;
		private String responseSnippet;
		private String payload;
		private String tag;
		private String apikey;

		public RequestToLog(String url, long requestdate, long responsedate,
				int responseStatus, String responsesnippet,
				String payload, String tag, String apikey) {
			this.url = url;
			this.requestdate = requestdate;
			this.responsedate = responsedate;
			this.responseStatus = responseStatus;
			this.responseSnippet = responsesnippet;
			this.payload = payload;
			this.tag = tag;
			this.apikey = apikey;
		}

	}

	private static class ExternalRequestLogWorker extends Thread {
		private BlockingQueue<RequestToLog> queue;

		public ExternalRequestLogWorker(BlockingQueue<RequestToLog> queue) {
			super("ExternalRequestLogWorker");
			setDaemon(true);
			this.queue = queue;
		}
		
		@Override
		public void run() {
			// take() blocks until a record arrives; an interrupt is ignored and the loop goes back
			// to waiting.
			while (true) {
				try {
					insert(queue.take());
				} catch (InterruptedException e) {
				}
			}
		}
		
		private void insert(RequestToLog req) {
			ExternalRequestsLog.add(req.url, req.requestdate, req.responsedate,
					req.responseStatus, req.responseSnippet, req.payload, req.tag, req.apikey);
		}
		
	}

	/**
	 * The queue has no explicit capacity, so it is bounded only by Integer.MAX_VALUE and offer
	 * does not fail in practice.
	 */
	private BlockingQueue<RequestToLog> requestsToLog = new LinkedBlockingQueue<DatabaseLoggaHandler.RequestToLog>();
	/**
	 * Field initialisers run before the constructor body, so the worker exists and shares this
	 * queue when the constructor starts it.
	 */
	private ExternalRequestLogWorker worker = new ExternalRequestLogWorker(requestsToLog);

	public DatabaseLoggaHandler() {
		worker.start();
	}
	
	@Override
	public void logRequest(String url, long requestdate, long responsedate,
			int responseStatus, String responsesnippet, String payload,
			String tag, String apikey) {
		RequestToLog r = new RequestToLog(url, requestdate, responsedate, responseStatus, responsesnippet, payload, tag, apikey);
		requestsToLog.offer(r);
	}

}
