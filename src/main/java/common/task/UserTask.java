/*
 * Base for tasks whose subclasses work on a serializable parameter object: the listener-taking run
 * wraps the task listener for progress reporting, calls the subclass run, then returns the
 * parameters as the result.
 */
package common.task;

import common.ProgressListener;

import java.io.Serializable;

public abstract class UserTask<Parameters extends Serializable> extends Task {
	private static final long serialVersionUID = -5589109146732475225L;

	protected Parameters parameters;

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	@Override
	public UserTaskResult run(TaskListener listener) throws Exception {
		run(new TaskProgressListener(listener));
		// The parameters object itself is the result, so whatever the subclass run changed in it
		// is sent back.
		return new UserTaskResult(parameters);
	}

	public abstract void run(ProgressListener listener);
	public abstract void prepare();
	public abstract void finish(Exception e);
}
