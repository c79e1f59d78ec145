/*
 * Task that writes one integer session field through SessionManager.me().update, carrying the
 * session id, column name and value, and returns a NullResult because nothing is read back.
 */
package common.session;

import common.task.NullResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class UpdateSessionObjectTask extends Task {
	private static final long serialVersionUID = -7033710972779344298L;
	private String sessionId;
	private String field;
	private int value;
	public UpdateSessionObjectTask(String sessionId, String field, int value) {
		this.sessionId = sessionId;
		this.field = field;
		this.value = value;
	}
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		SessionManager.me().update(sessionId, field, value);
		return new NullResult();
	}
}
