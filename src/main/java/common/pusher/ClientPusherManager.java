/*
 * Client-side Pusher sender: each trigger call becomes a PusherTask run by the injected
 * TaskManager, or by TaskManager.me() when none was given.
 */
package common.pusher;

import common.task.TaskManager;

import java.io.Serializable;

public class ClientPusherManager extends PusherManager {

	private TaskManager taskManager;

	public ClientPusherManager() {
	}

	public ClientPusherManager(TaskManager taskManager) {
		this.taskManager = taskManager;
	}

	private TaskManager getTaskManager() {
		if (taskManager == null) {
			return TaskManager.me();
		} else {
			return taskManager;
		}
	}

	@Override
	public void trigger(String channel, String eventName, Serializable data) {
		getTaskManager().run(new PusherTask(channel, eventName, data));
	}
}
