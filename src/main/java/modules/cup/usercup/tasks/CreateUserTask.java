/*
 * Creates a user for the given email as a task and returns the user in an EntityResult.
 */
package modules.cup.usercup.tasks;

import common.context.Context;
import common.task.EntityResult;
import common.task.Task;
import common.task.TaskListener;

import modules.common.iface.User;

/**
 * Task createUser.
 * 
 * @see UserCupManager#createUser(String)
 */
public class CreateUserTask extends Task {
	private static final long	serialVersionUID	= 1152397989120025362L;
	private String				email;

	public CreateUserTask( String email ) {
		this.email = email;
	}

	@Override
	public EntityResult run( TaskListener l ) throws Exception {
		// The manager comes from the current Context here, not from UserCupManager.me() as in the
		// other tasks. Which manager runs therefore depends on the context active when run
		// executes.
		User user = Context.getContext().getUserCupManager().createUser( this.email );
		return new EntityResult( user );
	}
}
