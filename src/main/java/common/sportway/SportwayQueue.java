/*
 * Stores outgoing HTTP requests in a table and sends them one at a time, in queue order, from a
 * single daemon thread. offer inserts the row first and then hands an in-memory item to the
 * Monitor; the constructor reloads every row without a done time, so unsent requests survive a
 * restart. The worker peeks at the head, sends it and logs each attempt. It removes the head only
 * after a 2xx response or an empty body, so a failing request blocks everything behind it and is
 * retried.
 */
package common.sportway;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;

import db.DataSet;
import db.Query;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import modules.common.iface.Entity;

public class SportwayQueue {
	
	@Cached(Taints.sportway)
	public final static Query getItemsInQueue = new Query(SportwayQueue.class, 0, "SELECT * FROM web.externalSportwayQueue WHERE doneTime IS NULL ORDER BY id ASC");
	
	/**
	 * Each call counts one more attempt in trials and overwrites the previous response fields of
	 * that row.
	 */
	@Taint(Taints.sportway)
	public final static Query logResponse = new Query(SportwayQueue.class, 1, "UPDATE web.externalSportwayQueue "
			+ "SET responseTime = %d, responseCode = %d, response = '%s', trials = trials+1"
			+ "\tWHERE id = %d");
	
	@Taint(Taints.sportway)
	public final static Query logDone = new Query(SportwayQueue.class, 2, "UPDATE web.externalSportwayQueue SET doneTime = %d"
			+ "\tWHERE id = %d");
	
	@Taint(Taints.sportway)
	public final static Query addToLog = new Query(SportwayQueue.class, 3, "INSERT INTO  web.externalSportwayQueue (url,body,method,entityIds)"
			+ " VALUES ('%s','%s','%s','{%s}') RETURNING id");
	
	/**
	 * The id is the table row id; the worker passes it to logResponse and logDone.
	 */
	public static class SportWayQueueItem {
		int id;
		String url;
		String method;
		String body;
		
		public SportWayQueueItem(DataSet ds) {
			this.id = ds.getInt("id");
			this.url = ds.getString("url");
			this.method = ds.getString("method");
			this.body = ds.getString("body");
		}
		public SportWayQueueItem(int id, String url, String body, String method) {
			this.id = id;
			this.url = url;
			this.body = body;
			this.method = method;
		}
	}
	
	public static class Monitor {
		public Queue<SportWayQueueItem> queue = new LinkedList<SportWayQueueItem>();
		
		/**
		 * Discards the head without blocking. The worker calls it only once the head is finished,
		 * so an item stays queued while it is in flight.
		 */
		public synchronized void poll() {
			queue.poll();
		}
		
		public synchronized void offer(SportWayQueueItem item) {
			queue.offer(item);
			notifyAll();
		}

		/**
		 * Blocks until an item exists and returns the head without removing it. An interrupt is
		 * swallowed and the wait resumes.
		 */
		public synchronized SportWayQueueItem peek() {
			while (queue.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			return queue.peek();
		}
		
		public synchronized void clear() {
			queue.clear();
		}
	}
	
	public class SportWayQueueThread extends Thread {
		public SportWayQueueThread() {
			super("SportwayQueue");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					while (true) {
						
						SportWayQueueItem item = monitor.peek();
						
						boolean isEmpty = item.body == null || item.body.equals("[]"); //Wir vermeiden hier, dass Sportway irgendwelche leeren Requests verschickt werden. Fake 200 ok.
						if (isEmpty) {
							logResponse.executeQuery(System.currentTimeMillis(), 200, "Empty body - faked call", item.id);
							logDone.executeQuery(System.currentTimeMillis(), item.id);
							monitor.poll();
						} else {
						
							String response = "-1";
							int responseCode = -1;
							HttpURLConnection connection = null;
							try {
								URL url = new URL(item.url);
								connection = (HttpURLConnection) url.openConnection();
								connection.setRequestMethod(item.method);
								connection.setConnectTimeout(5000);
								// A read timeout lands in the SocketTimeoutException branch and is
								// recorded as 400, so it takes the 5-second retry path.
								connection.setReadTimeout(120000);
								connection.setDoOutput(true);
								connection.setDoInput(true);
								connection.setRequestProperty("Content-Type", "application/json");
								connection.setRequestProperty("X-Sportway-Auth", SportWayManager.getAuthKey());
								connection.setRequestProperty("Accept", "application/json");
								connection.setUseCaches(false);
								byte[] buf = item.body.getBytes("UTF-8");
								OutputStream os = connection.getOutputStream();
								os.write(buf);
								os.close();
								
								responseCode = connection.getResponseCode();
								InputStream stream = connection.getInputStream();
								response = Util.readStream(stream);
							}catch (SocketTimeoutException se) {
								Logga.Crash(se);
								response = se.getMessage();
								StringWriter sw = new StringWriter();
								response = response + "\n" + sw.toString();
								responseCode = 400;
							} 
							catch (Exception e) {
								response = e.getMessage();
								StringWriter sw = new StringWriter();
								response = response + "\n" + sw.toString();
								try {
									// If the URL or connection setup failed, connection is still
									// null, so this throws and the code becomes 999.
									InputStream stream = connection.getErrorStream();
									response = Util.readStream(stream)+"\n"+response;
									responseCode = connection.getResponseCode();
								} catch (Exception e2) {
									responseCode = 999;
								}
							}
							
							logResponse.executeQuery(System.currentTimeMillis(), responseCode, response, item.id);
							
							//Try again later btw
							if (responseCode < 200 || responseCode > 299) {
								if (responseCode >= 400 && responseCode < 500) {
									Logga.Crash(new ImportantSportWayException(responseCode, response, item.id));
									Thread.sleep(5000); //Wait a little then retry
								} else if (responseCode >= 500) {
									Logga.Crash(new ImportantSportWayException(responseCode, response, item.id));
									try {
										Thread.sleep(10000); //Give it a long while, thenretry
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
								} else {
									Logga.Crash(new ImportantSportWayException(responseCode, response, item.id));
								}
							} else {
								logDone.executeQuery(System.currentTimeMillis(), item.id);
								monitor.poll();
							}
						}
						
						Thread.sleep(100);
					}
					
				} catch (final Exception e) {
					Logga.Crash(e);
					try {
						Thread.sleep(20000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * The monitor field initializer runs before this body, so init can fill it before the worker
	 * thread starts.
	 */
	public SportwayQueue() {
		init();
		new SportWayQueueThread().start();
	}
	
	public void init() {
		DataSet ds = getItemsInQueue.runQuery();
		while (ds.next()) {
			monitor.offer(new SportWayQueueItem(ds));
		}
	}
	
	private Monitor monitor = new Monitor();
	/**
	 * The row is written before the item is queued, so the queued item carries its row id and the
	 * request persists even if sending never happens. The entity ids are written into a
	 * brace-wrapped literal.
	 */
	public void offer(Collection<? extends Entity> entities, String url, String body, String method) {
		DataSet ds = addToLog.runQuery(url, body, method, entities);
		ds.next();
		monitor.offer(new SportWayQueueItem(ds.getInt("id"), url, body, method));
	}
	
	/**
	 * Reloading restores every row without a done time, so this drops only the in-memory queue,
	 * not pending requests.
	 */
	public void clear() {
		monitor.clear();
		init();
	}
}
