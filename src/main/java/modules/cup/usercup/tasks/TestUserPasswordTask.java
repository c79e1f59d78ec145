/*
 * Checks an email and password pair through UserCupManager.testPassword and returns the outcome as
 * a BooleanResult.
 */
package modules.cup.usercup.tasks;

import common.task.BooleanResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.usercup.UserCupManager;

/**
 * Task testUserPassword.
 * 
 * @see UserCupManager#testPassword(String, String)
 */
public class TestUserPasswordTask extends Task {
	private static final long	serialVersionUID	= 2835710997915860931L;
	private String				email;
	private String				password;

	/**
	 * Unlike the other user tasks, this takes the raw email rather than a User. No user lookup
	 * happens here, and both strings go straight to the manager.
	 */
	public TestUserPasswordTask( String email, String password ) {
		this.email = email;
		this.password = password;
	}

	@Override
	public TaskResult run( TaskListener l ) throws Exception {
		return new BooleanResult( UserCupManager.me().testPassword( this.email, this.password ) );
	}
}
