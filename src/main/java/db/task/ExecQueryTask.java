/*
 * Runs a data-changing statement through the shared Database and returns the count from
 * executeQuery wrapped in an IntegerResult.
 */
package db.task;

import common.task.IntegerResult;
import common.task.TaskListener;
import common.task.TaskResult;

import db.Database;
import db.DatabaseException;
import db.Query;
import db.QueryParameter;

import java.util.List;

public class ExecQueryTask extends QueryTask {
	private static final long serialVersionUID = 6183640202221777569L;

	public ExecQueryTask(Query query, List<QueryParameter> parameters) {
		super(query, parameters);
	}

	@Override
	public TaskResult run(TaskListener pl) throws DatabaseException {
		// In test mode the statement runs in its own transaction that is rolled back, so the count
		// is returned without keeping the changes.
		if (isTest)
			Database.me().begin();
		int count = Database.me().executeQuery(query, parameters); 
		if (isTest)
			Database.me().rollback();

		return new IntegerResult(count);
	}
	
	@Override
	public String toString() {
		return "ExecQuery:" + query.getId() + ":" + id;
	}
}
