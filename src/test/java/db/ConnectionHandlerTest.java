package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Util;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConnectionHandlerTest {

	@Test
	public void aPreparedQueryTakesItsParametersTyped() throws Exception {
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
			Query query = new Query(ConnectionHandlerTest.class, 0, "SELECT %d + 1 AS n, '%s' AS t, %s AS b, %d AS l");
			List<QueryParameter> parameters = Arrays.asList(Util.toParameter(41), Util.toParameter("it's"),
					Util.toParameter(true), Util.toParameter(5000000000L));
			// The second run executes the statement prepared by the first.
			for (int run = 0; run < 2; run++) {
				DataSet ds = ch.prepareQuery(query, parameters);
				assertTrue(ds.next());
				assertEquals(42, ds.getInt("n"));
				assertEquals("it's", ds.getString("t"));
				assertTrue(ds.isTrue("b"));
				assertEquals(5000000000L, ds.getLong("l"));
			}
		} finally {
			ch.close();
		}
	}
}
