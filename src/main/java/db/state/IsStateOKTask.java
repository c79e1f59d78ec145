/*
 * Reports whether the server running it is ready: true on a ServerContext, or on a
 * SubServerContext whose FSM state is named OK.
 */
package db.state;

import common.context.Context;
import common.context.ServerContext;
import common.context.SubServerContext;
import common.task.BooleanResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class IsStateOKTask extends Task {
	private static final long serialVersionUID = -7062025841562229682L;
	public IsStateOKTask()  {
	}
	
	/** Returns true if in state OK before completing */
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		Context context = Context.getContext();
		String state = "";
		// Any other context leaves the state unset, so the result is false.
		if(context instanceof SubServerContext)
			state = ((SubServerContext)context).getFSM().getState().toString();
		if(context instanceof ServerContext)
			state = "OK";
		return new BooleanResult(state.equals("OK"));
	}
}
