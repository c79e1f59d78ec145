/*
 * Client-side push sender: rather than delivering anything, it wraps each push request in a
 * PushTask and hands it to the injected TaskManager, or to TaskManager.me() when none was given.
 */
package common.push;

import common.task.TaskManager;

import modules.cup.iface.Cup;
import modules.notify.impl.deliver.PushPayload;

public class ClientPushManager extends PushManager {

	private TaskManager taskManager;

	public ClientPushManager() {

	}

	public ClientPushManager(TaskManager taskManager) {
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
	public void push(Methods method, String address, PushPayload payload, Cup cup) {
		getTaskManager().run(new PushTask(method, address, payload, cup));
	}

}
