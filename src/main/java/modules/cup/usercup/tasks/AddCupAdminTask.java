/*
 * Adds a user as administrator of a cup, packaged as a task. The constructor keeps only the cup's
 * common id and the user's email. run looks both up again, passes them to
 * UserCupManager.addCupAdmin, and returns the new CupAdmin in an ObjectResult.
 */
package modules.cup.usercup.tasks;

import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.impl.CupImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task addCupAdmin.
 * @see UserCupManager#addCupAdmin(Cup, User)
 */
public class AddCupAdminTask extends Task {
	private static final long serialVersionUID = -2642524852554171176L;
	private int		cupCommmonId;
	private String	email;

	public AddCupAdminTask( Cup cup, User user ) {
		this.cupCommmonId = cup.getCommonId();
		this.email = user.getEmail();
	}

	@Override
	public TaskResult run( TaskListener l ) throws Exception {
		// Both lookups happen when run executes, so the manager sees the user and cup as they are
		// stored at that moment, not as they were when the task was built.
		User user = UserImpl.getUser(this.email);
		Cup cup = CupImpl.byCommonId( this.cupCommmonId );
		CupAdmin cupAdmin = UserCupManager.me().addCupAdmin( cup, user );
		return new ObjectResult( cupAdmin );
	}
}
