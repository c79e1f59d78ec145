/*
 * Carries the dump file from a dump request back to the task's caller.
 */
package db.state;

import common.task.TaskResult;

public class DatabaseDumpedResult extends TaskResult {
	private static final long serialVersionUID = -111929761755256472L;
	public final DatabaseDumpFile dumpfile;
	public DatabaseDumpedResult(DatabaseDumpFile dumpfile) {
		this.dumpfile = dumpfile;
	}
}
