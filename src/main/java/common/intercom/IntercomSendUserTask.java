/*
 * Queued job holding a built user payload. When run, it hands the payload to sendUser and returns
 * null, with no reload of entity data.
 */
package common.intercom;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class IntercomSendUserTask extends Task {

	private static final long serialVersionUID = 2025149882854959006L;
	
	private IntercomUser user;
	
	public IntercomSendUserTask(IntercomUser user) {
		this.user = user;
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		IntercomManager.me().sendUser(user);
		return null;
	}

}
