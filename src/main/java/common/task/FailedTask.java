/*
 * Task that, when run, reports a stored exception as a FailedTaskResult under the given id.
 */
package common.task;

public class FailedTask extends Task {

	private static final long serialVersionUID = 8187399140691253048L;

	private Exception e;

	public FailedTask(int id, Exception e) {
		this.e = e;
		this.id = id;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {

		return new FailedTaskResult(e);
	}


}
