/*
 * Task that answers whether a state at a given query ID can be brought up to date from this
 * server's query log. Dump reuse also calls canCatchupFrom directly.
 */
package db.state;

import common.task.BooleanResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.DatabaseException;
import db.DistributedDatabase;
import db.QueryLog;

public class CanCatchupTask extends Task {

	private static final long serialVersionUID = -8469263155515143521L;

	private static final long LIMIT = 100000;

	private long catchUpQueryId;

	public CanCatchupTask(long queryId) {
		this.catchUpQueryId = queryId;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		return new BooleanResult(canCatchupFrom(catchUpQueryId));
	}

	public static boolean canCatchupFrom(long queryId) throws DatabaseException {
		long serverQueryId = DistributedDatabase.me().getQueryId().getCurrentValue();
		// Example: the server is at 250000 and the request is 100000, a gap of 150000. That is
		// over LIMIT, so the result is false without consulting the log.
		if (serverQueryId - queryId > LIMIT) {
			// The client is more than LIMIT queries behind the server.
			return false;
		}
		// Otherwise every query from queryId + 1 up to the server's current ID must be in the
		// local log.
		return QueryLog.local().hasContinousSeries(queryId+1, serverQueryId);

	}


}
