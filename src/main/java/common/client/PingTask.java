/*
 * A task that does no work when run: its run method returns null and never uses the listener.
 */
package common.client;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class PingTask extends Task {
	private static final long serialVersionUID = -8764018668120881487L;
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		return null;
	}
}
