/*
 * Checks ServerDatabase on its own against the postgres database. Each test makes a
 * ConnectionHandler whose openConnection goes through TestServer.connect, opens it, wraps it in a
 * ServerDatabase, runs queries, and closes it in finally. The queries have ids 0 to 4 under this
 * class, and only the first is marked @Prepare.
 */
package common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.Util;

import db.ConnectionHandler;
import db.DataSet;
import db.DatabaseException;
import db.Prepare;
import db.Query;
import db.QueryParameter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ServerDatabaseTest {

	@Prepare
	private static final Query prepared = new Query(ServerDatabaseTest.class, 0, "SELECT %d + 1 AS n, '%s' AS t, %s AS b, %d AS l");

	private static final Query countPrepared = new Query(ServerDatabaseTest.class, 1, "SELECT count(*) FROM pg_prepared_statements");

	private static final Query createProbe = new Query(ServerDatabaseTest.class, 2, "CREATE TEMP TABLE transaction_probe (x integer) ON COMMIT DROP");

	private static final Query countProbe = new Query(ServerDatabaseTest.class, 3, "SELECT count(*) FROM transaction_probe");

	private static final Query nullBoolean = new Query(ServerDatabaseTest.class, 4, "SELECT NULL::boolean");

	@Test
	public void aQueryMarkedPrepareRunsAsAPreparedStatementWithTypedParameters() throws Exception {
		ConnectionHandler ch = new ConnectionHandler(1) {
			@Override
			public Connection openConnection() throws DatabaseException {
				try {
					return TestServer.connect("postgres");
				} catch (SQLException e) {
					throw new DatabaseException(e);
				}
			}
		};
		ch.open();
		try {
			ServerDatabase database = new ServerDatabase(ch);
			List<QueryParameter> parameters = Arrays.asList(Util.toParameter(41), Util.toParameter("it's"),
					Util.toParameter(true), Util.toParameter(5000000000L));
			// The second run executes the statement that the first prepared.
			for (int run = 0; run < 2; run++) {
				DataSet ds = database.runQuery(prepared, parameters);
				assertTrue(ds.next());
				assertEquals(42, ds.getInt("n"));
				assertEquals("it's", ds.getString("t"));
				assertTrue(ds.isTrue("b"));
				assertEquals(5000000000L, ds.getLong("l"));
			}
			DataSet ds = database.runQuery(countPrepared, Collections.<QueryParameter>emptyList());
			assertTrue(ds.next());
			// pg_prepared_statements lists the prepared statements of the current session, so a
			// count of 1 means both runs used one statement.
			assertEquals(1, ds.getInt());
		} finally {
			ch.close();
		}
	}

	@Test
	public void writesAndReadsAfterBeginRunInsideTheTransaction() throws Exception {
		ConnectionHandler ch = new ConnectionHandler(2) {
			@Override
			public Connection openConnection() throws DatabaseException {
				try {
					return TestServer.connect("postgres");
				} catch (SQLException e) {
					throw new DatabaseException(e);
				}
			}
		};
		ch.open();
		try {
			ServerDatabase database = new ServerDatabase(ch);
			List<QueryParameter> none = Collections.<QueryParameter>emptyList();
			// After begin, runQuery must use the transaction's connection; on any other connection
			// the temporary table does not exist and the count query fails.
			database.begin();
			// The table lives until the transaction ends, so only the transaction's connection sees it.
			database.executeQuery(createProbe, none);
			DataSet ds = database.runQuery(countProbe, none);
			assertTrue(ds.next());
			assertEquals(0, ds.getInt());
			// Rolling back ends the transaction, which drops the table.
			database.rollback();
		} finally {
			ch.close();
		}
	}

	@Test
	public void aNullBooleanReadsAsNull() throws Exception {
		ConnectionHandler ch = new ConnectionHandler(1) {
			@Override
			public Connection openConnection() throws DatabaseException {
				try {
					return TestServer.connect("postgres");
				} catch (SQLException e) {
					throw new DatabaseException(e);
				}
			}
		};
		ch.open();
		try {
			DataSet ds = new ServerDatabase(ch).runQuery(nullBoolean, Collections.<QueryParameter>emptyList());
			assertTrue(ds.next());
			// The SQL NULL must come back as null, not as false.
			assertNull(ds.isTrueObject());
		} finally {
			ch.close();
		}
	}
}
