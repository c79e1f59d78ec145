package db.construction;

import common.Password;
import common.PasswordManager;

import db.DataSet;

import java.sql.Connection;
import java.sql.DriverManager;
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
		con = DriverManager.getConnection("jdbc:postgresql://"+pwd.getData("host")+"/"+pwd.getData("db"), pwd.getUsername(), pwd.getPassword());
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
