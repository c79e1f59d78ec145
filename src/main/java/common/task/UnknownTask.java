/*
 * Task that carries an exception and, when run, reports it as a failed result instead of doing any
 * work.
 */
package common.task;

public class UnknownTask extends Task {
	private static final long serialVersionUID = 113652050092038680L;

	private Exception e;

	public UnknownTask(int id, Exception e) {
		this.id = id;
		this.e = e;
	}

	@Override
	public TaskResult run(TaskListener pl) {
		return new FailedTaskResult(e);
	}

}
