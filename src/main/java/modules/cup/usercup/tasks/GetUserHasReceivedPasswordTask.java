/*
 * Asks whether a user has already received a password. The user is kept only as an email and
 * reloaded in run. The manager's answer is wrapped in a BooleanResult.
 */
package modules.cup.usercup.tasks;

import common.task.BooleanResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task getUserHasReceivedPassword.
 * @see UserCupManager#getUserHasReceivedPassword(User)
 */
public class GetUserHasReceivedPasswordTask extends Task {
	private static final long	serialVersionUID	= 4592131283849056402L;
	private String				email;

	public GetUserHasReceivedPasswordTask( User user ) {
		this.email = user.getEmail();
	}

	@Override
	public TaskResult run( TaskListener listener ) throws Exception {
		User user = UserImpl.getUser( this.email );
		// The user is resolved from the stored email each time run executes, and the manager's
		// boolean is returned unchanged.
		return new BooleanResult( UserCupManager.me().getUserHasReceivedPassword( user ) );
	}
}
