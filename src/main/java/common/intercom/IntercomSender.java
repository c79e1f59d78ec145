/*
 * Delivers Intercom API requests through a database-backed queue drained by one background thread.
 * send stores each request as a row in externalIntercomQueue and adds it to an in-memory monitor.
 * The daemon thread started by the constructor peeks at the head, and doSend makes the HTTP call
 * with the bearer token and logs the outcome on the row; on 2xx the row is marked done and removed
 * from the queue. init reloads rows not yet done, and a bounded cache skips resending a body
 * identical to the last success for the same method and url.
 */
package common.intercom;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.api.ImportantApiException;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.mail.Mailgun;

import db.DataSet;
import db.Query;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class IntercomSender {
	///////// QUERIES

	@Cached(Taints.api)
	@NoCup
	public static final Query getItemsInQueue = new Query(IntercomSender.class, 0,
			"SELECT * FROM externalIntercomQueue WHERE doneTime IS NULL ORDER BY id ASC");

	/**
	 * Records each attempt's outcome and increments trials, whether or not the attempt succeeds.
	 */
	@Taint(Taints.api)
	@NoCup
	public static final Query logResponse = new Query(IntercomSender.class, 1,
			"UPDATE externalIntercomQueue SET responseTime = %d, responseCode = %d, response = '%s', trials = trials+1\tWHERE id = %d");

	/**
	 * Setting doneTime takes the row out of the pending and count queries.
	 */
	@Taint(Taints.api)
	@NoCup
	public static final Query logDone = new Query(IntercomSender.class, 2,
			"UPDATE externalIntercomQueue SET doneTime = %d\tWHERE id = %d");

	@Taint(Taints.api)
	@NoCup
	public static final Query addToDatabase = new Query(IntercomSender.class, 3,
			"INSERT INTO externalIntercomQueue (url, body, method) VALUES ('%s','%s','%s') RETURNING id");

	@Cached(Taints.api)
	@NoCup
	private static final Query getQueueCount = new Query(IntercomSender.class, 4,
			"SELECT count(*) FROM externalIntercomQueue WHERE doneTime IS NULL");
	
	/**
	 * Has no ORDER BY, so which failing pending row gets reported is left to the database.
	 */
	@Cached(Taints.api)
	@NoCup
	private static final Query getQueueError = new Query(IntercomSender.class, 5,
			"SELECT addedtime,response FROM externalintercomqueue  WHERE doneTime IS NULL AND response IS NOT NULL ");
	
	public static int getQueueCount() {
		return getQueueCount.getIntValue();
	}

	public static class QueueError {
		public final long since;
		public final String error;
		
		public QueueError(long since, String error) {
			this.since = since;
			// The query requires a non-null response; only its first line is kept, e.g.
			// "timeout\nstack" becomes "timeout".
			this.error = error.split("\n")[0] ; // first line
		}
		
		public long getSince() {
			return this.since;
		}
		
		public String getError() {
			return this.error;
		}
	}
	
	/**
	 * Returns null when no pending row has a recorded response yet.
	 */
	public static QueueError getQueueError() {
		DataSet ds = getQueueError.runQuery();
		if(ds.next()) {
			return new QueueError(ds.getLong("addedtime"), ds.getString("response"));
		} else {
			return null;
		}
		
	}
	
	
	/**
	 * Daemon, so it does not keep the JVM alive; in this class it is the only caller of peek and
	 * poll.
	 */
	public class SenderThread extends Thread {
		public SenderThread() {
			super("IntercomSenderThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Peek, not poll: the item stays at the head until doSend succeeds, so a
					// failing item is retried after 10 s and everything behind it waits.
					IntercomQueueItem message = monitor.peek();
					boolean success = doSend(message);
					if (success)
						monitor.poll();
					else
						Thread.sleep(10000);
				} catch (Exception e) {
					// Exceptions are logged and the loop continues with the same head item.
					Logga.Crash(e);
				}
			}
		}
	}

	/**
	 * All queue access is synchronized on the monitor; offer wakes the waiting consumer through
	 * notifyAll.
	 */
	public class ApiSenderMonitor {
		public Queue<IntercomQueueItem> queue = new LinkedList<IntercomQueueItem>();

		public void offer(IntercomQueueItem item) {
			offer(Collections.singletonList(item));
		}

		public synchronized void offer(List<IntercomQueueItem> messages) {
			for (IntercomQueueItem m : messages)
				queue.offer(m);
			notifyAll();
		}

		public synchronized IntercomQueueItem peek() {
			// Loops on wait, so a spurious wakeup or a swallowed interrupt re-checks the queue
			// before returning.
			while (queue.isEmpty())
				try {
					wait();
				} catch (InterruptedException e) {
				}
			return queue.peek();
		}

		public synchronized IntercomQueueItem poll() {
			return queue.poll();
		}

		public synchronized void clear() {
			queue.clear();
		}
	}

	
	private ApiSenderMonitor monitor = new ApiSenderMonitor();
	private SenderThread senderThread = new SenderThread();
	/**
	 * Maps "method url" to the last body sent with a 2xx result. Weight is body length in chars,
	 * capped at 10485760 in total, and entries expire after 24 h without access.
	 */
	private Cache<String, String> senderCache = CacheBuilder.newBuilder()
	.expireAfterAccess(24, TimeUnit.HOURS)
	.maximumWeight(10485760) // 10MB
	.weigher(new Weigher<String, String>() {
		public int weigh(String key, String value) {
			return value == null ? 0 : value.length();
		}
	}).build();

	
	private String accessToken;

	/**
	 * The sender thread starts here and blocks in peek until send or init adds an item.
	 */
	public IntercomSender() {
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.intercom);
		accessToken = pwd.getPassword();
		
		senderThread.start();
	}

	/**
	 * Adds every pending row, oldest first, to the in-memory queue, e.g. after a restart.
	 */
	public void init() {
		
		DataSet ds = getItemsInQueue.runQuery();
		while (ds.next()) {
			IntercomQueueItem item = new IntercomQueueItem(ds);
			monitor.offer(item);
		}
	}

	/**
	 * Puts a request to store in a persistent queue
	 * 
	 * @param method
	 * @param url
	 * @param body
	 */
	public void send(String method, String url, String body) {
		// The row is written before the item is queued, so the request survives a restart and init
		// can replay it.
		DataSet ds = addToDatabase.runQuery(url, body, method);
		ds.next();
		int id = ds.getInt("id");
		IntercomQueueItem item = new IntercomQueueItem(id, url, body, method);
		monitor.offer(item);
	}

	public static class IntercomQueueItem {
		int id;
		String url;
		String method;
		String body;

		public IntercomQueueItem(DataSet ds) {
			this.id = ds.getInt("id");
			this.url = ds.getString("url");
			this.method = ds.getString("method");
			this.body = ds.getString("body");
		}

		public IntercomQueueItem(int id, String url, String body, String method) {
			this.id = id;
			this.url = url;
			this.body = body;
			this.method = method;
		}

	}

	private boolean doSend(IntercomQueueItem item) {
		Logga.Debug("IntercomSender", "Shall try to send " + item.method + " to " + item.url);
		
		// Example: a PUT to some url gives the key "PUT <url>"; a request is skipped only if its
		// body equals the cached one for that key.
		String cachekey = item.method + " " + item.url;
		if (senderCache.asMap().containsKey(cachekey)) {
			// A request with the same method and url was sent successfully before
			String lastSent = senderCache.getIfPresent(cachekey);

			if (Util.equals(lastSent, item.body)) {
				Logga.Debug("ApiSender", "Api Sender Cache HIT:  " + item.method + " to " + item.url);

				// Same body as last time, so there is no need to send it again
				logResponse.executeQuery(System.currentTimeMillis(), 200, "ApiSenderCache HIT!", item.id);
				logDone.executeQuery(System.currentTimeMillis(), item.id);
				return true;

			}
		}
		
		
		
		boolean result;

		try {
			String response = "-1";
			int responseCode = -1;
			// Now send the message!
			HttpURLConnection connection = null;

			try {
				// Create connection
				URL url = new URL(item.url);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod(item.method);

				// Connecting may take up to 5 s and reading up to 20 s; a timeout ends in the 400
				// branch below.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(20000);

				// Output is enabled only for a non-empty body, so bodiless requests open no
				// request stream.
				connection.setDoOutput(item.body.length() > 0);
				connection.setDoInput(true);

				// A browser-style User-Agent header is sent with each request.
				connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/537.4");
				
				connection.setRequestProperty("Accept", "application/json");
				connection.setRequestProperty("Content-Type", "application/json");


				connection.setRequestProperty("Authorization", "Bearer "+accessToken );
				
				connection.setUseCaches(false);

				if (item.body.length() > 0) {

					// Send request
					DataOutputStream os = new DataOutputStream(connection.getOutputStream());

					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					
					writer.write(item.body);
					
					writer.close();
					
					os.flush();
					os.close();
				}
				
				// getInputStream throws for error statuses, which moves the real status into the
				// generic catch below.
				InputStream stream = connection.getInputStream();
				
				response = Util.readStream(stream);
				
				responseCode = connection.getResponseCode();
			} catch (SocketTimeoutException e) {
				Logga.Crash(e);
				
				response = e.getMessage();
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				response += "\n" + sw.toString();
				// A timeout is treated as a client error
				responseCode = 400;

			} catch (Exception e) {
				

				response = e.getMessage();
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				response += "\n" + sw.toString();
				
				// For an HTTP error, the server's error body goes before the stack trace and its
				// real status is kept, e.g. 404. If that fails, as when no connection was opened,
				// 999 is recorded, which lands in the server-error branch.
				try {
					InputStream stream = connection.getErrorStream();
					response = Util.readStream(stream) + "\n" + response;
					responseCode = connection.getResponseCode();
				}catch (Exception e1) {
					responseCode = 999;
				}
			
				
			}

			// Every attempt is logged, failures included, so the row's trials count rises with
			// each retry.
			logResponse.executeQuery(System.currentTimeMillis(), responseCode, response, item.id);

			// Only 2xx marks the row done and caches the body; any other code returns false, so
			// the thread retries the same item.
			if (responseCode >= 200 && responseCode < 300) {

				logDone.executeQuery(System.currentTimeMillis(), item.id);
				result = true;
				
				// Remember what was sent, so identical requests can be skipped
				senderCache.put(cachekey, item.body);

			} else if (responseCode < 400) {

				// Redirect, log and try again later
				Logga.Crash(new ImportantApiException(responseCode,response, item.id));
				
				// Codes below 200 also land here, e.g. -1 when no valid status was read; no pause
				// is made here beyond the thread's 10 s.
				result = false;

			} else if (responseCode < 500) {

				// Ok, client error. Probably a not valid email or something
				// Log it, and wait a little before trying again
				Logga.Crash(new ImportantApiException(responseCode,response, item.id));
				// With the thread's own 10 s sleep, a client error such as a timeout waits about
				// 15 s before the retry.
				Thread.sleep(5000);
				result = false;

			} else {

				// 50x errors - something is up with the server on Intercom's side
				// Log it and wait 10 s before trying again
				Logga.Crash(new ImportantApiException(responseCode, response, item.id));
				try {
					// This adds to the thread's 10 s, so server errors and 999 wait about 20 s
					// between tries.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				result = false;

			}

			// A short pause follows every attempt, success included, before the next item.
			Thread.sleep(20);

		} catch (Exception e) {
			// Reached if database logging or a sleep throws; waits 20 s and reports failure.
			Logga.Crash(e);
			try {
				Thread.sleep(20000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			result = false;

		}
		return result;
	}
	

	
	private static Client getClient;
	
	/**
	 * GET something from intercom and return the parsed POJO, or null if it was not found
	 */
	public <T>T get(String url, Class<T> resultClass) {
		// Locking on this makes the null check and the creation one step for callers of the same
		// sender.
		synchronized(this) {
		if( getClient == null ) {

			DefaultClientConfig conf = new DefaultClientConfig(Mailgun.InternalJsonProvider.class);
			getClient =  Client.create(conf);

			getClient.setConnectTimeout(30000); // thirty seconds
			getClient.setReadTimeout(30000);
			
		}
		}
		
		try {
			// Synchronous GET outside the queue; the client's JSON provider maps the body to
			// resultClass, with 30 s connect and read timeouts.
			return getClient.resource(url)
					.accept("application/json")
					.header("Authorization", "Bearer "+accessToken )
					.get(resultClass);
		} catch( UniformInterfaceException e ) {
			int code = e.getResponse().getStatus();
			// A 404 becomes null; every other error status is rethrown to the caller.
			if( code == 404 ) return null; // not found
			throw e;
		}
	}
	


}
