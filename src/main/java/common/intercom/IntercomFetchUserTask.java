/*
 * Fetches one user by id through IntercomManager when run as a task, returning the
 * IntercomFetchedUser inside an ObjectResult.
 */
package common.intercom;

import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class IntercomFetchUserTask extends Task {

	private static final long serialVersionUID = -9154333553197705567L;
	private String id;

	public IntercomFetchUserTask(String id){
		this.id = id;
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		IntercomFetchedUser iuser = IntercomManager.me().fetchUser(id);
		return new ObjectResult(iuser);
	}
}
