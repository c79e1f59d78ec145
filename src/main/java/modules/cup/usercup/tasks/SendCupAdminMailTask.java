/*
 * Sends the cup admin mail as a task. The constructor keeps the admin's cup common id and email
 * plus a password. run resolves the cup and admin, calls UserCupManager.sendCupAdminMail, and
 * returns its boolean outcome.
 */
package modules.cup.usercup.tasks;

import common.task.BooleanResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.impl.CupImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task sendCupAdminMail.
 * @see UserCupManager#sendCupAdminMail(CupAdmin, String)
 */
public class SendCupAdminMailTask extends Task {
	private static final long	serialVersionUID	= -507738083395727444L;
	private int					cupCommmonId;
	private String				email;
	/**
	 * The password is held as given and passed unchanged to sendCupAdminMail together with the
	 * resolved admin.
	 */
	private String				password;

	public SendCupAdminMailTask( CupAdmin cupadmin, String password ) {
		this.cupCommmonId = cupadmin.getCupCommonId();
		this.email = cupadmin.getEmail();
		this.password = password;
	}

	@Override
	public TaskResult run( TaskListener l ) throws Exception {
		Cup cup = CupImpl.byCommonId( this.cupCommmonId );
		CupAdmin cupadmin = CupAdmin.getCupAdmin( cup, this.email );
		boolean result = UserCupManager.me().sendCupAdminMail( cupadmin, this.password );
		// The manager's boolean return is wrapped in a BooleanResult.
		return new BooleanResult( result );
	}
}
