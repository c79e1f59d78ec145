/*
 * Sets a user's password as a task. The constructor keeps the user's email and the new password.
 * run reloads the user by email and passes both to UserCupManager.setUserPassword, returning null.
 */
package modules.cup.usercup.tasks;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task setUserPassword.
 * @see UserCupManager#setUserPassword(User,String)
 */
public class SetUserPasswordTask extends Task {
	private static final long	serialVersionUID	= -2642524852554171176L;
	private String				email;
	private String				password;

	public SetUserPasswordTask( User user, String password ) {
		this.email = user.getEmail();
		// The password is stored as received and forwarded unchanged to setUserPassword.
		this.password = password;
	}

	@Override
	public TaskResult run( TaskListener l ) throws Exception {
		User user = UserImpl.getUser( this.email );
		UserCupManager.me().setUserPassword( user, this.password );
		return null;
	}
}
