/*
 * Queued job holding a finished event. When run, it passes the event to sendEvent and returns
 * null; the event's contents are fixed when the job is created.
 */
package common.intercom;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class IntercomSendEventTask extends Task {

	private static final long serialVersionUID = 1007896899341195920L;
	
	
	private IntercomEvent event;
	
	public IntercomSendEventTask(IntercomEvent event) {
		this.event = event;
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		IntercomManager.me().sendEvent(event);
		return null;
	}

}
