/*
 * Queued job that reports a new or changed cup administrator to the Intercom manager.
 */
package common.intercom;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

public class IntercomOnCupAdminChangedTask extends Task {

	private static final long serialVersionUID = -451351667152798427L;

	private int _cupId;
	private int _userId;
	public IntercomOnCupAdminChangedTask(User user, Cup cup) {
		// Only the ids are kept, so the job carries plain ints; run reloads both entities and sees
		// their state at execution time. It always returns null.
		_cupId = cup.getId();
		_userId = user.getId();
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		
		Cup cup = EntityFactory.get(_cupId, CupImpl.class);
		User user = EntityFactory.get(_userId, UserImpl.class);
		
		IntercomManager.me().onCupAdminChanged(user, cup);

		return null;
	}

}
