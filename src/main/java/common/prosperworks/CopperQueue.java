/*
 * Persists Copper sync requests as rows in the copperQueue table so CopperQueueRunner can process
 * them later. queue turns a parameter object into JSON with Gson and inserts it next to the action
 * name. CopperQueueItem reads a row back and turns params into whatever class the caller asks for.
 * The nested payload classes hold ids and epoch-millisecond longs instead of entity or Date
 * objects, so the runner reloads the entities by id. getQueueCount and getQueueError report on
 * rows whose doneTime is still null.
 */
package common.prosperworks;

import com.google.gson.Gson;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.prosperworks.Copper.CopperActivity;
import common.prosperworks.Copper.CopperTaskTag;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.util.Date;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Edition;

public class CopperQueue {
	
	/**
	 * Written to the action column via name() and read back by name in CopperQueueItem, so
	 * renaming a constant does not change rows already queued under the old name.
	 */
	public static enum CopperQueueAction {
		SYNC_ORGANIZER,
		SYNC_EDITION,
		SYNC_EDITION_USERS,
		SYNC_USER_EDITIONS,
		SYNC_USER,
		SYNC_ACTIVITY,
		SYNC_ACTIVITY_INTERCOM,
		SYNC_ACTIVITY_TELAVOX,
		SYNC_TASK,
		DELETE_TASKS
	}
	
	/**
	 * Payload for SYNC_ACTIVITY_INTERCOM; the runner passes all four fields to
	 * syncActivityForIntercom, where the conversation part id and email look up an activity that
	 * was synced before.
	 */
	public static class IntercomActivity implements Serializable {
		private static final long serialVersionUID = -340833944137906489L;
		public final CopperActivity ca;
		public final String intercomConversationId;
		public final String intercomConversationPartId;
		public final String email;
		
		public IntercomActivity(CopperActivity ca, String intercomConversationId, String intercomConversationPartId, String email) {
			this.ca = ca;
			this.intercomConversationId = intercomConversationId;
			this.intercomConversationPartId = intercomConversationPartId;
			this.email = email;
		}
	}
	
	/**
	 * Payload for SYNC_ACTIVITY_TELAVOX; number, calledAt and direction are passed on to
	 * SupportCalls.setCopperActivityId together with the resulting activity id.
	 */
	public static class TelavoxActivity implements Serializable {
		private static final long serialVersionUID = 658164737990547820L;
		public final CopperActivity ca;
		public final String number;
		public final long calledAt;
		public final String direction;
		
		public TelavoxActivity(CopperActivity ca, String number, long calledAt, String direction) {
			this.ca = ca;
			this.number = number;
			this.calledAt = calledAt;
			this.direction = direction;
		}
	}
	
	public static class QueuedCopperTask implements Serializable {
		private static final long serialVersionUID = 6363708570634805226L;
		public final int userId;
		public final String name;
		public final long due_date;
		public final long reminder_date;
		public final int entityId;
		public final CopperTaskTag[] tags;
		
		/**
		 * Keeps only ids and getTime() milliseconds, which doSyncTask turns back into entities and
		 * Dates; user, entity and both dates must be non-null, because each is dereferenced here.
		 */
		public QueuedCopperTask(User user, String name, Date due_date, Date reminder_date, Entity entity, CopperTaskTag[] tags) {
			this.userId = user.getId();
			this.name = name;
			this.due_date = due_date.getTime();
			this.reminder_date = reminder_date.getTime();
			this.entityId = entity.getId();
			this.tags = tags;
		}
	}
	
	public static class QueuedCopperDeleteTasks implements Serializable {
		private static final long serialVersionUID = -2153415319469755218L;
		public final int editionId;
		public final CopperTaskTag[] tags;
		
		/**
		 * Keeps only the edition id; the runner reloads the edition, and deleteTasks reads
		 * tags.length, so tags must be non-null.
		 */
		public QueuedCopperDeleteTasks(Edition edition, CopperTaskTag[] tags) {
			this.editionId = edition.getId();
			this.tags = tags;
		}
	}
	
	/**
	 * Shared by queue for writing and by CopperQueueItem.getParamObject for reading, so both sides
	 * use the same JSON mapping.
	 */
	private static Gson gson = new Gson();
	private CopperQueue() {}
	
	@Taint(Taints.api)
	@NoCup
	private static final Query query_addToQueue = new Query(
		CopperQueue.class, 0, 
		"INSERT INTO copperQueue (action, params) VALUES ('%s', '%s')"); 
	
	/**
	 * The payload type must match what the runner's handler for that action decodes; for example,
	 * an Integer edition id of 42 is stored as the params text 42 and read back with
	 * getParamObject(Integer.class).
	 */
	public static void queue(CopperQueueAction action, Object _param) {
		String param = gson.toJson(_param);
		query_addToQueue.executeQuery(
			action.name(),
			param
		);
	}
	
	@Cached(Taints.api)
	@NoCup
	private static final Query query_getQueueCount = new Query(
		CopperQueue.class, 4,
		"SELECT count(*) FROM copperQueue WHERE doneTime IS NULL"
	);
	
	@Cached(Taints.api)
	@NoCup
	private static final Query query_getQueueError = new Query(
		CopperQueue.class, 5,
		"SELECT addedtime,error FROM copperQueue WHERE doneTime IS NULL AND error IS NOT NULL AND error != ''"
	);
	
	/**
	 * Counts every row not yet done, including rows that failed and are waiting to be retried.
	 */
	public static int getQueueCount() {
		return query_getQueueCount.getIntValue();
	}
	
	public static class CopperQueueError {
		public final long since;
		public final String error;
		
		/**
		 * error must be non-null. The runner stores a full stack trace, so the first line is the
		 * exception type and message.
		 */
		public CopperQueueError(long since, String error) {
			this.since = since;
			// Get just first (and most interesting) error line
			this.error = error.split("\n")[0];
		}
		
		public long getSince() {
			return since;
		}
		
		public String getError() {
			return error;
		}
	}
	
	/**
	 * Returns the first row the database yields among unfinished rows with a non-empty error, or
	 * null if there are none; the query has no ORDER BY.
	 */
	public static CopperQueueError getQueueError() {
		DataSet ds = query_getQueueError.runQuery();
		if (ds.next()) {
			return new CopperQueueError(
				ds.getLong("addedtime"),
				ds.getString("error")
			);
		}
		return null;
	}
	
	/**
	 * Fields are package-private so CopperQueueRunner can read action for dispatch and id for
	 * marking the row done or failed.
	 */
	public static class CopperQueueItem {
		int id;
		CopperQueueAction action;
		String params;
		
		public CopperQueueItem(DataSet ds) {
			this.id = ds.getInt("id");
			this.action = ds.getEnumStrict("action", CopperQueueAction.class);
			this.params = ds.getString("params");
		}
		
		/**
		 * params must hold JSON of the shape of c, as written by queue for the same action.
		 */
		public <T> T getParamObject(Class<T> c) {
			return gson.fromJson(params, c);
		}
	}
	
}
