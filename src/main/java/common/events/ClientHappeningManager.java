/*
 * Publishes happenings from a client by sending the payload inside a PublishHappeningTask. The
 * task goes to the TaskManager passed in, or else to TaskManager.me(), looked up on each call.
 * When it runs, the task calls publish on the happening manager of the context it runs in and
 * wraps the Happening in an EntityResult. Any failure reaches the caller of publish here as a
 * RuntimeException.
 */
package common.events;

import common.context.Context;
import common.task.EntityResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import modules.common.iface.Happening;

public class ClientHappeningManager extends HappeningManager {
	
	private TaskManager manager;
	
	public ClientHappeningManager() {
	}

	public ClientHappeningManager(TaskManager manager) {
		this.manager = manager;
	}

	private TaskManager getTaskManager() {
		if (manager == null) return TaskManager.me();
		return manager;
	}
	
	@Override
	public Happening publish(HappeningPayload payload) {
		try {
			EntityResult result = (EntityResult) getTaskManager().runUnhandled(new PublishHappeningTask(payload));
			return (Happening) result.getResult();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static class PublishHappeningTask extends Task {
		private static final long serialVersionUID = 1240550048146624172L;
		private HappeningPayload payload;
		public PublishHappeningTask(HappeningPayload payload) {
			this.payload = payload;
		}
		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			Happening happening = Context.getContext().getHappeningManager().publish(payload);
			return new EntityResult(happening);
		}
		
	}

}
