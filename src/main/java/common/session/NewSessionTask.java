/*
 * Task that creates a new session through SessionManager.me() and returns it wrapped in a
 * SessionTaskResult.
 */
package common.session;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class NewSessionTask extends Task {
	private static final long serialVersionUID = -7033710972779344298L;

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		return new SessionTaskResult(SessionManager.me().newSession());
	}
}
