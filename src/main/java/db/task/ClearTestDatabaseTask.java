/*
 * Resets the test database from its template. It closes the application's own connection, connects
 * to the server's postgres database, drops the test database and recreates it from the template,
 * then reopens the connection and clears all caches.
 */
package db.task;

import common.Password;
import common.PasswordManager;
import common.cache.CacheManager;
import common.context.Context;
import common.context.ServerContext;
import common.log.Logga;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class ClearTestDatabaseTask extends Task {

	private static final long serialVersionUID = -3919166504110142005L;

	@Override
	public TaskResult run(TaskListener listener) throws Exception {

		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
        // Only the configured database name cupman_test is reset; any other name throws, so this
        // task never drops another database.
        if (pwd.getData("db").equals("cupman_test")) {
        	
        	Logga.Debug("TestDatabase", "Resetting testdatabase to template");
        	
        	// Stop using this connection
    		((ServerContext) Context.getContext()).ch.close();

    		// The work is done from the postgres database because a database cannot be dropped
    		// while connected to it; c stays null if connecting fails, so finally skips closing.
    		Connection c = null;
            try {
            	// Connect to the postgres database
    			c = DriverManager.getConnection("jdbc:postgresql://" + pwd.getData("host") + "/" + "postgres", pwd.getUsername(), pwd.getPassword());
    			
    			// Drop the test database
    			Statement s = c.createStatement();
            	// The drop must come first because CREATE DATABASE fails while the name still
            	// exists; an SQLException is only logged, and the method still reopens the
            	// connection and returns null.
            	s.execute("DROP DATABASE cupman_test");
                   
           		// Copy the template to the test database
    			s = c.createStatement();
            	s.execute("CREATE DATABASE cupman_test TEMPLATE cupman_test_template");
    		} catch (SQLException e) {
    			Logga.Crash(e);
    		} finally {
    			try {
        			if (c != null)
    					c.close();
    			} catch (SQLException e) {
    				Logga.Crash(e);
    			}
    		}

            // Restart using this connection
    		((ServerContext) Context.getContext()).ch.open();
    		
    		// Caches are cleared after the reset so values read before it are not served again.
    		CacheManager.me().clearAll();

    		Logga.Debug("TestDatabase", "Testdatabase reset to template");
        	return null;
        } else {
        	throw new RuntimeException("Tried to sync other database than cupman_test!");
        }
	}

}
