/*
 * Runs a reading query through the shared Database and returns the resulting DataSet wrapped in a
 * QueryResult.
 */
package db.task;

import common.task.TaskListener;
import common.task.TaskResult;

import db.DataSet;
import db.Database;
import db.DatabaseException;
import db.Query;
import db.QueryParameter;

import java.sql.SQLException;
import java.util.List;

public class RunQueryTask extends QueryTask
{
	private static final long serialVersionUID = 3378148124249549666L;

	public RunQueryTask(Query query, List<QueryParameter> parameters)
	{
		super(query, parameters);
	}

	@Override
	public TaskResult run(TaskListener listener) throws SQLException, DatabaseException
	{
		// Unlike ExecQueryTask, the isTest flag is not checked here, so no transaction is opened
		// or rolled back around the query.
		DataSet ds = Database.me().runQuery(query, parameters);
		return new QueryResult(ds);
	}
	
	@Override
	public String toString()
	{
		// The parameter list is included so log output shows the values bound to the query.
		return "RunQueryTask(" + query.getId() + ", id:" + id + ", params: " + parameters + ")";
	}
}
