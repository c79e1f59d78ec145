package db.construction;

import common.Password;
import common.PasswordManager;

import db.DataSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This builds a new copy of the database.  It is a singleton instance that is initially not connected to the database, so connect must
 * be called before executing a query.  Disconnect must likewise be called when all queries are finished.
 *
 */
public class DatabaseRebuilder {

	/**
	 * Created on first use and starts without a connection until connect is called.
	 */
	private static DatabaseRebuilder instance;
	private Connection con;

	public static DatabaseRebuilder me() {
		if (instance == null)
			instance = new DatabaseRebuilder();
		return instance;
	}

	public void connect() throws SQLException {
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
		createDatabases(pwd);
		con = DriverManager.getConnection("jdbc:postgresql://"+pwd.getData("host")+"/"+pwd.getData("db"), pwd.getUsername(), pwd.getPassword());
	}

	/**
	 * On a fresh server neither the configured database nor querylog exists. QueryLog writes every
	 * tainted query to the table queries in querylog.
	 */
	private void createDatabases(Password pwd) throws SQLException {
		String url = "jdbc:postgresql://" + pwd.getData("host") + "/";
		try (Connection c = DriverManager.getConnection(url + "postgres", pwd.getUsername(), pwd.getPassword())) {
			for (String db : new String[] { pwd.getData("db"), "querylog" }) {
				PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?");
				ps.setString(1, db);
				if (!ps.executeQuery().next())
					c.createStatement().execute("CREATE DATABASE " + db);
			}
		}
		try (Connection c = DriverManager.getConnection(url + "querylog", pwd.getUsername(), pwd.getPassword())) {
			c.createStatement().execute("CREATE TABLE IF NOT EXISTS queries (id BIGINT PRIMARY KEY, query TEXT, execute BOOLEAN, "
					+ "cachekeys TEXT[], audit_queryid TEXT, audit_starttime BIGINT, audit_duration BIGINT, audit_result INTEGER, crashed BOOLEAN)");
		}
	}

	/** Execute an update */
	public int execQuery(String query) throws SQLException {
		Statement stmt = con.createStatement();
		// Also used for DDL and COMMIT, where the returned count is 0.
		int res = stmt.executeUpdate(query);
		stmt.close();
		return res;
	}

	public void disconnect() throws SQLException {
		con.close();
	}

	public Connection getConnection() {
		return con;
	}

	public DataSet runQuery(String query) throws SQLException {
		Statement stmt = con.createStatement();
		DataSet ds =new DataSet(stmt.executeQuery(query),0L);
		stmt.close();
		return ds;
	}

}
