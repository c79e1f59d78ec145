/*
 * Task that looks up a session by id through SessionManager.me() when run and wraps the session,
 * or null if none is found, in a SessionTaskResult.
 */
package common.session;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class GetSessionTask extends Task {
	private static final long serialVersionUID = -7033710972779344298L;
	private String id;
	public GetSessionTask(String id) {
		this.id = id;
	}
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		return new SessionTaskResult(SessionManager.me().getSession(id));
	}
}
