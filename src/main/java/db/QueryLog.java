/*
 * Writes executed queries with their cache keys and audit data to a separate querylog PostgreSQL
 * database and reads them back in id order. parent() connects to the host stored in the system
 * password entry, local() to localhost; each is created on first call and reused. Opening an
 * instance opens its two connection handlers and starts a daemon thread that deletes entries older
 * than a year in batches. All SQL goes through the static Query fields, whose %-placeholders are
 * filled from QueryParameter lists in list order.
 */
package db;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.cache.CacheKey;
import common.log.Logga;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class QueryLog {

    /**
     * One row of the queries table as read by getQueriesAfter; execute and crashed come from
     * booleans returned as the strings t or f.
     */
    public static class QueryLogEntry {
        public long id;
        public String query;
        public boolean execute;
        public List<CacheKey> cachekeys;

        public String audit_queryId;
        public long audit_starttime;
        public long audit_duration;
        public int audit_result;
        public boolean crashed;
    }

    /**
     * Placeholder order must match the parameters built in log(): id, query text, execute, cache
     * keys as array elements, audit query id, start, duration, result, crashed; the query text and
     * query id sit inside quotes.
     */
    private final static Query query_insertQuery = new Query(QueryLog.class, 1,
            "INSERT INTO queries (id, query, execute, cacheKeys, audit_queryid, audit_starttime, audit_duration, audit_result, crashed) "
                    + " VALUES (%d, '%s', %s, ARRAY[%s], '%s', %d, %d, %d, %s)");
    private final static Query query_countQueriesAfter = new Query(QueryLog.class, 2,
            "SELECT count(*) FROM queries WHERE id > %d");
    /**
     * Pages forward by id: callers pass the last id they have and a page size.
     */
    private final static Query query_getQueriesAfter = new Query(QueryLog.class, 3,
            "SELECT * FROM queries WHERE id > %d \t"
                    + "ORDER BY id ASC \t"
                    + "LIMIT %d");

    private final static Query query_clear = new Query(QueryLog.class, 4, "TRUNCATE TABLE queries");

    private final static Query query_queryIdExists = new Query(QueryLog.class, 5, "SELECT * FROM queries WHERE id = %d");

    /**
     * Counts ids in the inclusive range that have no row; 0 means the range has no gaps.
     */
    private final static Query query_countMissingQueries = new Query(QueryLog.class, 6,
            "SELECT count(*) \t"
                    + "FROM generate_series(%d,%d) AS ids \t"
                    + "LEFT JOIN queries ON queries.id = ids \t"
                    + "WHERE queries.id IS NULL");

    /**
     * Deletes at most 100 of the oldest rows whose start time, kept in milliseconds and divided
     * down to seconds for to_timestamp, lies more than a year back.
     */
    private final static Query query_clear_moreThanOneYear = new Query(QueryLog.class, 7,
            "DELETE FROM queries WHERE id IN ("
                    + "\t\tSELECT id FROM queries "
                    + "\t\t\t\tWHERE age(to_timestamp(audit_starttime/1000)) > interval '1 year'"
                    + "\t\tORDER BY id ASC LIMIT 100 )");


    private static QueryLog parentInstance;
    private static QueryLog localInstance;


    private ConnectionHandler connectionHandler;
    private String host;
    private ConnectionHandler connectionHandler_delete;

    /**
     * If open fails the crash is logged, and the unopened instance is still cached and returned,
     * so later calls do not retry.
     */
    public static QueryLog parent() {

        if (parentInstance == null) {

            Password syspwd = PasswordManager.get(PasswordManager.PasswordDomain.system);
            String parentHost = syspwd.getData("host");
            parentInstance = new QueryLog(parentHost);
            try {
                parentInstance.open();
            } catch (DatabaseException e) {
                Logga.Crash(e);
            }
        }

        return parentInstance;
    }

    public static QueryLog local() {

        if (localInstance == null) {

            localInstance = new QueryLog("localhost");
            try {
                localInstance.open();
            } catch (DatabaseException e) {
                Logga.Crash(e);
            }
        }

        return localInstance;
    }

    /**
     * Both handlers connect to the querylog database on the given host with the database
     * credentials; the delete loop uses its own handler, separate from logging and reads.
     */
    private QueryLog(String _host) {
        host = _host;

        connectionHandler = new ConnectionHandler(1) {

            @Override
            public Connection openConnection() throws DatabaseException {

                try {
                    Password p = PasswordManager.get(PasswordManager.PasswordDomain.database);
                    return DriverManager.getConnection("jdbc:postgresql://" + host + "/querylog",
                            p.getUsername(), p.getPassword());
                } catch (SQLException e) {
                    throw new DatabaseException(e);
                }
            }
        };

        connectionHandler_delete = new ConnectionHandler(1) {

            @Override
            public Connection openConnection() throws DatabaseException {

                try {
                    Password p = PasswordManager.get(PasswordManager.PasswordDomain.database);
                    return DriverManager.getConnection("jdbc:postgresql://" + host + "/querylog",
                            p.getUsername(), p.getPassword());
                } catch (SQLException e) {
                    throw new DatabaseException(e);
                }
            }
        };
    }

    /**
     * Daemon, so it does not keep the JVM alive. A full batch of 100 means more may remain, so it
     * goes again after 100 ms; a shorter batch means it is caught up and sleeps an hour. Example:
     * 250 old rows go in passes of 100, 100 and 50, then an hour's wait. Any failure is logged and
     * followed by a ten-minute pause.
     */
    private class QueryLogDeleteThread extends Thread {

        public QueryLogDeleteThread() {
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {

                    List<QueryParameter> params = new ArrayList<QueryParameter>();
                    int rows = connectionHandler_delete.executeQuery(QueryLog.query_clear_moreThanOneYear, params);
                    Logga.Debug("QueryLog", "Cleared " + rows + " old queries");

                    if (rows < 100)
                        Thread.sleep(1000 * 60 * 60);
                    else Thread.sleep(100);
                } catch (Exception e) {
                    Logga.Crash(e);

                    // wait before retrying after a failure
                    try {
                        Thread.sleep(10 * 60000);
                    } catch (InterruptedException e1) { }
                }
            }
        }


    }

    /**
     * Both handlers are opened before the thread starts, since the thread uses
     * connectionHandler_delete at once; each successful open starts another such thread.
     */
    private void open() throws DatabaseException {
        connectionHandler.open();
        connectionHandler_delete.open();

        new QueryLogDeleteThread().start();
    }

    /**
     * Returns up to count entries with id greater than queryId, in ascending id order.
     */
    public List<QueryLogEntry> getQueriesAfter(long queryId, int count) throws DatabaseException {

        List<QueryParameter> params = new ArrayList<QueryParameter>();

        params.add(Util.toParameter(queryId));
        params.add(Util.toParameter(count));

        DataSet ds = connectionHandler.runQuery(query_getQueriesAfter, params);

        List<QueryLogEntry> entries = new ArrayList<>();
        while (ds.next()) {
            QueryLogEntry entry = new QueryLogEntry();
            entry.id = ds.getInt("id");
            entry.query = ds.getString("query");
            entry.execute = ds.getString("execute").equals("t");

            entry.cachekeys = new ArrayList<>();
            String s = ds.getString("cachekeys");
            // strip {"..."}
            s = s.substring(2, s.length() - 2);
            // Splits the quoted array elements, e.g. {"k1","k2"} becomes k1 and k2, each parsed
            // back into a CacheKey.
            String[] parts = s.split("\",\"");
            for (String part : parts)
                entry.cachekeys.add(CacheKey.parse(part));

            entry.audit_queryId = ds.getString("audit_queryId");
            entry.audit_starttime = ds.getLong("audit_starttime");
            entry.audit_duration = ds.getLong("audit_duration");
            entry.audit_result = ds.getInt("audit_result");
            entry.crashed = ds.getString("crashed").equals("t");

            entries.add(entry);
        }

        return entries;
    }

    /**
     * True when every id from from to to, both ends included, has a logged row.
     */
    public boolean hasContinousSeries(long from, long to) throws DatabaseException {

        List<QueryParameter> params = new ArrayList<QueryParameter>();


        params.add(Util.toParameter(from));
        params.add(Util.toParameter(to));

        DataSet ds = connectionHandler.runQuery(query_countMissingQueries, params);
        ds.next();

        return ds.getInt() == 0;
    }

    /**
     * Synchronized, so calls on one instance insert one at a time. The query text is SQL-escaped
     * because the insert places it inside quotes; cache keys are serialized to strings and passed
     * as one list that fills the ARRAY[...] placeholder.
     */
    public synchronized void log(long id, String queryToLog, boolean execute, List<CacheKey> cachekeys,
                                 String audit_queryId, long audit_starttime, long audit_duration, int audit_result,
                                 boolean crashed)
            throws DatabaseException {

        List<QueryParameter> params = new ArrayList<QueryParameter>();

        params.add(Util.toParameter(id));
        params.add(new QueryParameter(Util.getDataType(queryToLog),
                Util.toSafeObject(StringEscapeUtils.escapeSql(queryToLog), false)));
        params.add(Util.toParameter(execute));

        List<String> serializedCacheKeys = new ArrayList<>();
        for (CacheKey key : cachekeys)
            serializedCacheKeys.add(key.serialize());
        params.add(Util.toParameter(serializedCacheKeys));
        params.add(Util.toParameter(audit_queryId));
        params.add(Util.toParameter(audit_starttime));
        params.add(Util.toParameter(audit_duration));
        params.add(Util.toParameter(audit_result));
        params.add(Util.toParameter(crashed));

        connectionHandler.executeQuery(query_insertQuery, params);
    }

    /**
     * Empties the whole queries table on this instance's host.
     */
    public void clear() throws DatabaseException {
        List<QueryParameter> params = new ArrayList<>();
        connectionHandler.executeQuery(query_clear, params);
    }
}
