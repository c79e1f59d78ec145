/*
 * Renames a cup as a task. The cup is held as its common id, reloaded in run, and passed with the
 * new name to UserCupManager.setCupName. The task returns null.
 */
package modules.cup.usercup.tasks;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.cup.usercup.UserCupManager;

/**
 * Task setCupName.
 * @see UserCupManager#setCupName( Cup, String )
 */
public class SetCupNameTask extends Task {
	private static final long	serialVersionUID	= 65857281058973084L;
	private int					commonId;
	private String				name;

	public SetCupNameTask( Cup cup, String name ) {
		this.commonId = cup.getCommonId();
		this.name = name;
	}

	@Override
	public TaskResult run( TaskListener l ) throws Exception {
		// The cup is looked up by common id at run time, so the rename applies to the cup as
		// currently stored.
		Cup cup = CupImpl.byCommonId( this.commonId );
		UserCupManager.me().setCupName( cup, this.name );
		return null;
	}
}
