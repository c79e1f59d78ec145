/*
 * Server-side TaskManager that runs each task directly in the calling thread after logging the
 * task with the context's user email and cup name.
 */
package common.task;

import common.client.ClientTaskListener;
import common.context.Context;
import common.log.Logga;
import common.server.SocketThread;

public class ServerTaskManager extends TaskManager {

	public <T extends TaskResult> T runUnhandled(final Task task,
												 final ClientTaskListener listener) throws Exception {

		// Placeholder logged when the context has no user; the cup name below uses the same
		// fallback.
		String email = "--";
		if (Context.getContext().getUser() != null)
			email = Context.getContext().getUser().getEmail();

		String cupname = "--";
		if (Context.getContext().getCup() != null)
			cupname = Context.getContext().getCup().getNameString();

		Logga.Debug("Task", String.format("Running task %s. User: %s. Cup: %s", task.toString(), email, cupname));


		// The inline listener only logs lock, unlock and login calls; only notify passes anything
		// on.
		return (T) task.run(new TaskListener() {

			@Override
			public void lock() {
				Logga.Debug("Server", "ServerTaskManager lock()");
			}

			@Override
			public void login(int userId, SocketThread.ClientTypes type) {
				Logga.Debug("Server", "ServerTaskManager login(" + userId + ")");
			}

			@Override
			public void login(SocketThread.ClientTypes type) {
				Logga.Debug("Server", "ServerTaskManager login(" + type + ")");
			}

			@Override
			public void notify(TaskResult result) throws Exception {
				// Pairs each result with its task before handing it to the client listener.
				listener.notify(task, result);
			}

			@Override
			public void unlock() {
				Logga.Debug("Server", "ServerTaskManager unlock()");
			}
		});
	}
}
