/*
 * Puts Copper sync and task requests on CopperQueue instead of running them directly, so each call
 * returns once its action is queued. Entity syncs queue only the id. Activities, and tasks to
 * create or delete, are queued as objects, with any extra arguments wrapped together in a
 * CopperQueue holder.
 */
package common.prosperworks;

import java.util.Date;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;

public class ClientCopperManager extends CopperManager {
	@Override
	public void syncOrganizer(Organizer organizer) {
		// A null organizer or edition is skipped here, but syncPerson, syncUserEditions and
		// syncEditionUsers call getId() with no null check, so they need a non-null argument.
		if (organizer == null) return;
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_ORGANIZER, organizer.getId());
	}

	@Override
	public void syncPerson(User user) {
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_USER, user.getId());
	}

	@Override
	public void syncEdition(Edition edition) {
		if (edition == null) return;
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_EDITION, edition.getId());
	}

	@Override
	public void syncUserEditions(User user) {
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_USER_EDITIONS, user.getId());
	}

	@Override
	public void syncEditionUsers(Edition edition) {
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_EDITION_USERS, edition.getId());
	}

	@Override
	public void syncActivity(Copper.CopperActivity ca) {
		// The activity object itself goes on the queue rather than an id.
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_ACTIVITY, ca);
	}

	@Override
	public void syncActivityForIntercom(Copper.CopperActivity ca, String intercomConversationId, String intercomConversationPartId, String email) {
		// The conversation ids and email are bundled with the activity so the queued action keeps
		// all of them together; the call-based variant below does the same with number, time and
		// direction.
		CopperQueue.IntercomActivity ia = new CopperQueue.IntercomActivity(ca, intercomConversationId, intercomConversationPartId, email);
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_ACTIVITY_INTERCOM, ia);
	}

	@Override
	public void syncActivityForTelavox(Copper.CopperActivity ca, String number, long calledAt, String direction) {
		CopperQueue.TelavoxActivity ta = new CopperQueue.TelavoxActivity(ca, number, calledAt, direction);
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_ACTIVITY_TELAVOX, ta);
	}

	@Override
	public void createTask(User user, String name, Date due_date, Date reminder_date, Entity entity, Copper.CopperTaskTag[] tags) {
		CopperQueue.QueuedCopperTask qct = new CopperQueue.QueuedCopperTask(user, name, due_date, reminder_date, entity, tags);
		CopperQueue.queue(CopperQueue.CopperQueueAction.SYNC_TASK, qct);
	}

	@Override
	public void deleteTasks(Edition edition, Copper.CopperTaskTag[] tags) {
		CopperQueue.QueuedCopperDeleteTasks qcdt = new CopperQueue.QueuedCopperDeleteTasks(edition, tags);
		CopperQueue.queue(CopperQueue.CopperQueueAction.DELETE_TASKS, qcdt);
	}
	
}
