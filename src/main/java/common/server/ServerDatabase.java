package common.server;

import db.ConnectionHandler;
import db.DataSet;
import db.Database;
import db.DatabaseException;
import db.Query;
import db.QueryParameter;

import java.util.List;

/**
 * The server's own database: runs every query on the ConnectionHandler's pool, as a prepared
 * statement when the query is marked @Prepare.
 */
public class ServerDatabase extends Database {

	private ConnectionHandler ch;

	public ServerDatabase(ConnectionHandler ch) {
		this.ch = ch;
	}

	@Override
	public void begin() throws DatabaseException {
		ch.begin();
	}

	@Override
	public void commit() throws DatabaseException {
		ch.commit();
	}

	@Override
	public void rollback() throws DatabaseException {
		ch.rollback();
	}

	@Override
	public int executeQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
		return ch.executeQuery(query, parameters);
	}

	@Override
	public DataSet runQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
		if (query.shouldPrepare()) {
			return ch.prepareQuery(query, parameters);
		}
		return ch.runQuery(query, parameters);
	}

}
