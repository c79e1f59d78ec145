/*
 * Task that releases the listener's lock, then commits the open transaction on the shared
 * Database; the counterpart of BeginTask.
 */
package db.task;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.Database;
import db.DatabaseException;

public class CommitTask extends Task {
	private static final long serialVersionUID = -1894830166706257233L;

	@Override
	public TaskResult run(TaskListener pl) throws DatabaseException {
		pl.unlock();
		Database.me().commit();
		return null;
	}

}
