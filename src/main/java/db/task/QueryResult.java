/*
 * Wraps a DataSet so query rows can travel back from a task; toString reports the row count,
 * duration in ms and cache origin.
 */
package db.task;

import common.task.TaskResult;

import db.DataSet;

import java.sql.SQLException;

public class QueryResult extends TaskResult {
	private static final long serialVersionUID = 4768383671035348287L;
	private DataSet ds;

	public QueryResult(DataSet ds) throws SQLException {
		this.ds = ds;
	}
	
	public DataSet getDataSet() {
		return ds;
	}
	
	@Override
	public String toString() {
		return "QueryResult(" + ds.getSize() + " rows in " + ds.getDuration() + " ms, " + (ds.isFromCache() ? "cached" : "not cached") + ")";
	}
}
