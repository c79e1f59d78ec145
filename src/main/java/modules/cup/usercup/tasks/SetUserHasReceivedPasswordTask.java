/*
 * Marks a user as having received a password. The user is held as an email, reloaded in run, and
 * passed to UserCupManager.setUserHasReceivedPassword. The task returns null.
 */
package modules.cup.usercup.tasks;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task setUserHasReceivedPassword.
 * @see UserCupManager#setUserHasReceivedPassword(User)
 */
public class SetUserHasReceivedPasswordTask extends Task {
	private static final long	serialVersionUID	= 5391327452224674005L;
	private String				email;

	public SetUserHasReceivedPasswordTask( User user ) {
		this.email = user.getEmail();
	}

	@Override
	public TaskResult run( TaskListener listener ) throws Exception {
		// Reloading by email means the flag is set on the user as stored when run executes.
		User user = UserImpl.getUser( this.email );
		UserCupManager.me().setUserHasReceivedPassword( user );
		return null;
	}
}
