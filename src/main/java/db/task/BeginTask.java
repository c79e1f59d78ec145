/*
 * Task that takes the listener's lock and then opens a transaction on the shared Database
 * instance, returning no result.
 */
package db.task;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.Database;
import db.DatabaseException;

public class BeginTask extends Task {
	private static final long serialVersionUID = -117246760851144027L;

	@Override
	public TaskResult run(TaskListener pl) throws DatabaseException {
		pl.lock();
		Database.me().begin();
		return null;
	}

}
