/*
 * Database decorator: begin, commit and rollback pass straight through to the wrapped Database.
 * executeQuery and runQuery first reject any Query whose isTainted returns true by throwing a
 * DatabaseException, so such a query never reaches the wrapped database.
 */
package common.server;

import db.DataSet;
import db.Database;
import db.DatabaseException;
import db.Query;
import db.QueryParameter;

import java.util.List;

/**
 * Wraps a Database and throws an exception for all queries that are tainted.
 * 
 */
public class UntaintedDatabaseWrapper extends Database {

	private Database database;

	public UntaintedDatabaseWrapper(Database database) {
		this.database = database;
	}

	@Override
	public void begin() throws DatabaseException {
		database.begin();
	}

	@Override
	public void commit() throws DatabaseException {
		database.commit();
	}

	@Override
	public int executeQuery(Query query, List<QueryParameter> parameters)
			throws DatabaseException {
		// Only the query is checked; the parameters are passed on without inspection.
		if (query.isTainted()) {
			throw new DatabaseException("Tainted Questions not allowed!");
		}
		int result = database.executeQuery(query, parameters);
		return result;
	}

	@Override
	public void rollback() throws DatabaseException {
		database.rollback();
	}

	@Override
	public DataSet runQuery(Query query, List<QueryParameter> parameters)
			throws DatabaseException {
		if (query.isTainted()) {
			throw new DatabaseException("Tainted Questions not allowed!");
		}
		return database.runQuery(query, parameters);
	}

}
