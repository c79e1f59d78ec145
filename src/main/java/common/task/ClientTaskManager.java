/*
 * Client-side TaskManager that hands every task and its listener to the Client, which performs the
 * actual run.
 */
package common.task;

import common.client.Client;
import common.client.ClientTaskListener;

public class ClientTaskManager extends TaskManager {

	private Client client;

	public ClientTaskManager(Client client) {
		this.client = client;
	}

	public <T extends TaskResult> T runUnhandled(Task task,
												 ClientTaskListener listener) throws Exception {
		return client.runUnhandled(task, listener);
	}
}
