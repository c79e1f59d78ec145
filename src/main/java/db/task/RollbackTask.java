/*
 * Task that releases the listener's lock and rolls back the open transaction on the shared
 * Database, discarding work since BeginTask.
 */
package db.task;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.Database;
import db.DatabaseException;

public class RollbackTask extends Task {
	private static final long serialVersionUID = 3846850442012823780L;

	@Override
	public TaskResult run(TaskListener pl) throws DatabaseException {
		pl.unlock();
		Database.me().rollback();
		return null;
	}

}
