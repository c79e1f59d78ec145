/*
 * Task that asks DatabaseDumpManager for a dump tied to the given query id and returns it wrapped
 * in a DatabaseDumpedResult.
 */
package db.state;

import common.task.LongRunning;
import common.task.Task;
import common.task.TaskListener;

@LongRunning(0)
public class DumpDatabaseTask extends Task {
	private static final long serialVersionUID = -8908526604762590984L;
	/**
	 * The caller's current query id, passed unchanged to getOrMakeDump.
	 */
	private long afterQueryId;
	public DumpDatabaseTask(long afterQueryId) {
		this.afterQueryId = afterQueryId;
	}
	
	@Override
	public DatabaseDumpedResult run(TaskListener listener) throws Exception {
		DatabaseDumpFile dumpfile = DatabaseDumpManager.me().getOrMakeDump(afterQueryId, new DatabaseDumpManager.GetSequenceValueQuery());
		return new DatabaseDumpedResult(dumpfile);
	}
}
