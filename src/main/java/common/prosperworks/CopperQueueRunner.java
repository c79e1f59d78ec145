/*
 * Drains the copperQueue table on one daemon worker thread, one row at a time in id order. Each
 * row becomes a CopperQueueItem and is dispatched by its action to a do* method. That method
 * decodes the JSON payload and calls the matching CopperManager method, after which the row is
 * either marked done or gets its stack trace recorded. A failed row keeps a null doneTime, so it
 * stays at the head and is retried after a one-minute pause, holding back later rows. start must
 * be called only once, and only while CopperManager.me() is a ServerCopperManager.
 */
package common.prosperworks;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.prosperworks.Copper.CopperActivity;
import common.prosperworks.CopperQueue.CopperQueueItem;
import common.prosperworks.CopperQueue.IntercomActivity;
import common.prosperworks.CopperQueue.QueuedCopperDeleteTasks;
import common.prosperworks.CopperQueue.QueuedCopperTask;
import common.prosperworks.CopperQueue.TelavoxActivity;

import db.DataSet;
import db.Query;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.impl.UserImpl;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.OrganizerImpl;

public class CopperQueueRunner {
	
	private class CopperQueueWorkerThread extends Thread {
		
		/**
		 * Daemon status means this endless loop does not keep the JVM alive at shutdown.
		 */
		public CopperQueueWorkerThread() {
			super("CopperQueueWorkerThread");
			setDaemon(true);
		}
		
		@Override
		public void run() {
			// Never exits; each pass handles at most one row and then sleeps or continues.
			while (true) {
				// Run query
				DataSet ds = query_getTopItem.runQuery();
				if (ds.next()) {
					// Count copper calls and time, so that at least one second passes per copper call
					int callCountBefore = CopperClient.callCount.get();
					long timeBefore = System.currentTimeMillis();
					
					boolean success = handle(new CopperQueueItem(ds));
					
					int callCountAfter = CopperClient.callCount.get();
					long timeAfter = System.currentTimeMillis();
					
					long duration = timeAfter - timeBefore;
					// For example, an item that made 3 calls in 1200 ms waits 3000 − 1200 = 1800
					// ms, and an item that made no calls never waits.
					long ratelimit_wait = (callCountAfter - callCountBefore) * 1000;
					long shouldWait = ratelimit_wait - duration;
					if (shouldWait > 0) {
						try {
							Thread.sleep(shouldWait);
						} catch (InterruptedException e1) {
						}
					}
					
					// After the rate-limit pause, success moves straight on to the next row.
					if (success) {
						continue;
					} else {
						try {
							// The failed row is still not done, so the next pass selects the same
							// row again after this minute.
							Thread.sleep(60000);
						} catch (InterruptedException e) {
						}
						continue;
					}
				} else {
					try {
						// Polls an empty queue every three seconds.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
	
	private CopperQueueWorkerThread workerThread = new CopperQueueWorkerThread();
	
	@Cached(Taints.api)
	@NoCup
	private static final Query query_getTopItem = new Query(
		CopperQueueRunner.class, 1,
		"SELECT * FROM copperQueue WHERE doneTime IS NULL ORDER BY id ASC LIMIT 1"
	);
	
	@Taint(Taints.api)
	@NoCup
	public static final Query query_logDone = new Query(
		CopperQueueRunner.class, 2,
		"UPDATE copperQueue SET doneTime = %d WHERE id = %d"
	);
	
	@Taint(Taints.api)
	@NoCup
	public static final Query query_logError = new Query(
		CopperQueueRunner.class, 3,
		"UPDATE copperQueue SET errorTime = %d, error='%s', trials=trials+1 WHERE id = %d"
	);
	
	
	static CopperQueueRunner instance;
	/**
	 * Created on first use; start is the only caller shown.
	 */
	static CopperQueueRunner instance() {
		if (instance == null) {
			instance = new CopperQueueRunner();
		}
		return instance;
	}
	private CopperQueueRunner() {}
	
	public static void start() {
		// The handlers call CopperManager.me() methods that must reach CopperClient directly, so
		// the worker only runs with the server implementation.
		if (CopperManager.me() instanceof ServerCopperManager) {
			instance().workerThread.start();	
		} else {
			throw new RuntimeException("Cant run copperqueue if coppermanager is not ServerCopperManager");
		}
	}
	
	/**
	 * Handles copper call.
	 * Flow:
	 * 		Based on action in copperqueue row, calls the matching sync method, which does call to copper.
	 * 		If there was an error in the call, the error and time is written in the db and returns false.
	 * 		If not, done is set and true is returned.
	 * @param item
	 */
	private boolean handle(CopperQueueItem item) {
		try {
			// Every CopperQueueAction constant has a case; the default branch does nothing, and
			// that row would still be marked done.
			switch (item.action) {
				case SYNC_EDITION:
					doSyncEdition(item);
					break;
				case SYNC_ORGANIZER:
					doSyncOrganizer(item);
					break;
				case SYNC_USER:
					doSyncUser(item);
					break;
				case SYNC_EDITION_USERS:
					doSyncEditionUsers(item);
					break;
				case SYNC_USER_EDITIONS:
					doSyncUserEditions(item);
					break;
				case SYNC_ACTIVITY:
					doSyncActivity(item);
					break;
				case SYNC_ACTIVITY_INTERCOM:
					doSyncIntercomActivity(item);
					break;
				case SYNC_ACTIVITY_TELAVOX:
					doSyncTelavoxActivity(item);
					break;
				case SYNC_TASK:
					doSyncTask(item);
					break;
				case DELETE_TASKS:
					doDeleteTasks(item);
					break;
				default:
					break;
			}
			
			// Reached only when the handler did not throw, so a row counts as done only after its
			// sync calls have all returned.
			query_logDone.executeQuery(
				System.currentTimeMillis(),
				item.id
			);
			return true;
		} catch (Throwable e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String error = sw.toString();
			
			query_logError.executeQuery(
				System.currentTimeMillis(),
				error,
				item.id
			);
			e.printStackTrace();
			return false;
		}
	}
	
	private void doSyncEdition(CopperQueueItem item) {
		// For this action the params text is a bare JSON number holding the edition id.
		Integer id = item.getParamObject(Integer.class);
		Edition edition = EntityFactory.get(id, EditionImpl.class);
		
		if (edition != null ) {
			CopperManager.me().syncEdition(edition);
		} else {
			// A missing edition is logged but not thrown, so the row is marked done and not
			// retried.
			Logga.Crash(new Throwable("In CopperQueueRunner:doSyncEdition, edition was null. id=" + id + ""));
		}
	}
	
	/**
	 * These id-based handlers pass the loaded entity on even if it is null; syncEditionUsers,
	 * syncOrganizer and syncPerson in ServerCopperManager return early on null.
	 */
	private void doSyncEditionUsers(CopperQueueItem item) {
		CopperManager.me().syncEditionUsers(
			EntityFactory.get(
				item.getParamObject(Integer.class),
				EditionImpl.class
			)
		);
	}
	
	private void doSyncOrganizer(CopperQueueItem item) {
		CopperManager.me().syncOrganizer(
			EntityFactory.get(
				item.getParamObject(Integer.class),
				OrganizerImpl.class
			)
		);
	}
	
	private void doSyncUser(CopperQueueItem item) {
		CopperManager.me().syncPerson(
		    EntityFactory.get(
				item.getParamObject(Integer.class),
				UserImpl.class
			)
		);
	}
	
	private void doSyncUserEditions(CopperQueueItem item) {
		CopperManager.me().syncUserEditions(
			EntityFactory.get(
				item.getParamObject(Integer.class),
				UserImpl.class
			)
		);
	}
	
	private void doSyncActivity(CopperQueueItem item) {
		CopperManager.me().syncActivity(
			item.getParamObject(CopperActivity.class)
		);
	}
	
	private void doSyncIntercomActivity(CopperQueueItem item) {
		// The nested CopperActivity is decoded from the same JSON as the Intercom identifiers.
		IntercomActivity ia = item.getParamObject(IntercomActivity.class);
		CopperManager.me().syncActivityForIntercom(ia.ca, ia.intercomConversationId, ia.intercomConversationPartId, ia.email);
	}
	
	private void doSyncTelavoxActivity(CopperQueueItem item) {
		TelavoxActivity ta = item.getParamObject(TelavoxActivity.class);
		CopperManager.me().syncActivityForTelavox(ta.ca, ta.number, ta.calledAt, ta.direction);
	}
	
	private void doSyncTask(CopperQueueItem item) {
		QueuedCopperTask qct = item.getParamObject(QueuedCopperTask.class);
		// Dates are rebuilt from the stored milliseconds; the entity is loaded without a class, so
		// its type comes from what EntityFactory finds for the id.
		UserImpl user = EntityFactory.get(qct.userId, UserImpl.class);
		Entity entity = EntityFactory.get(qct.entityId);
		CopperManager.me().createTask(user, qct.name, new Date(qct.due_date), new Date(qct.reminder_date), entity, qct.tags);
	}	
	
	private void doDeleteTasks(CopperQueueItem item) {
		QueuedCopperDeleteTasks qcdt = item.getParamObject(QueuedCopperDeleteTasks.class);
		// The edition is reloaded by id; deleteTasks then makes sure it has an opportunity before
		// it searches for tagged tasks.
		Edition edition = EntityFactory.get(qcdt.editionId, EditionImpl.class);
		CopperManager.me().deleteTasks(edition, qcdt.tags);
	}	
	
}
