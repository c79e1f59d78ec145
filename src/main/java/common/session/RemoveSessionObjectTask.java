/*
 * Task that deletes the given session through SessionManager.me() and returns a NullResult,
 * because removal yields no value.
 */
package common.session;

import common.task.NullResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class RemoveSessionObjectTask extends Task {
	private static final long serialVersionUID = -7033710972779344298L;
	private Session session;
	public RemoveSessionObjectTask(Session session) {
		this.session = session;
	}
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		SessionManager.me().remove(session);
		return new NullResult();
	}
}
