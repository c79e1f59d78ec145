/*
 * Queued job that reloads a cup by its stored id when run, passes it to the manager's onCupChanged
 * and returns null, so the current cup data is reported.
 */
package common.intercom;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

public class IntercomOnCupChangedTask extends Task {

	private static final long serialVersionUID = -8756784860221505344L;

	private int _cupId;

	public IntercomOnCupChangedTask(Cup cup) {
		_cupId = cup.getId();
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		
		Cup cup = EntityFactory.get(_cupId, CupImpl.class);
		
		IntercomManager.me().onCupChanged(cup);

		return null;
	}

}
