/*
 * Holds one process-wide Database, taken from the current context by open() or stored directly by
 * setInstance(), and declares the transaction and query operations every backend implements.
 * Callers reach the backend through me().
 */
package db;

import common.context.Context;
import common.log.Logga;

import java.util.List;

public abstract class Database {

    private static Database instance;

    public static void open() {
        instance = Context.getContext().getDatabase();
        Logga.Debug("Database", "Opened Database: " + instance.getClass().getName() + "");
    }

    public static void setInstance(Database instance) {
        Database.instance = instance;
    }

    /**
     * Throws rather than returning null, so open() or setInstance() must have run first. The
     * message names the current context to show where no database was set.
     */
    public synchronized static Database me() throws DatabaseException {
        if (instance == null) {
            throw new DatabaseException("No open database in " + Context.getContext());
        }
        return instance;
    }

    public abstract void begin() throws DatabaseException;

    public abstract void commit() throws DatabaseException;

    public abstract void rollback() throws DatabaseException;

    public abstract int executeQuery(Query query, List<QueryParameter> parameters) throws DatabaseException;

    public abstract DataSet runQuery(Query query, List<QueryParameter> parameters) throws DatabaseException;

}
