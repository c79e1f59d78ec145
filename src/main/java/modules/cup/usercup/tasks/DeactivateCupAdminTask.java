/*
 * Deactivates a cup admin as a task. The constructor records the admin's cup common id and email.
 * run rebuilds the cup, finds the admin by that cup and email, and passes it to
 * UserCupManager.deactivateCupAdmin.
 */
package modules.cup.usercup.tasks;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.impl.CupImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task deactivateCupAdmin.
 * @see UserCupManager#deactivateCupAdmin(CupAdmin)
 */
public class DeactivateCupAdminTask extends Task {
	private static final long	serialVersionUID	= 2869077115320783034L;
	private int					cupCommmonId;
	private String				email;

	public DeactivateCupAdminTask( CupAdmin cupadmin ) {
		this.cupCommmonId = cupadmin.getCupCommonId();
		this.email = cupadmin.getEmail();
	}

	@Override
	public TaskResult run( TaskListener l ) throws Exception {
		Cup cup = CupImpl.byCommonId( this.cupCommmonId );
		// A cup admin is identified by the pair of cup and email, which is why the constructor
		// keeps both.
		CupAdmin cupadmin = CupAdmin.getCupAdmin( cup, this.email );
		UserCupManager.me().deactivateCupAdmin( cupadmin );
		// There is nothing to report, so the task returns null instead of a TaskResult.
		return null;
	}
}
