/*
 * Wraps another Database and times every runQuery call, adding the elapsed milliseconds to a
 * per-query total and count. Other operations pass straight through untimed. The constructor
 * publishes the newest wrapper in INSTANCE and subscribes to DBStatisticsRequest messages on the
 * postbox. Such a message is answered with the twenty queries of largest total time, sent back to
 * the requesting socket.
 */
package common.context;

import common.CountMap;
import common.log.Logga;
import common.postbox.Postbox;
import common.postbox.PostboxListener;

import db.DataSet;
import db.Database;
import db.DatabaseException;
import db.Query;
import db.QueryParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsDatabaseWrapper extends Database {

    /**
     * Points to the most recently constructed wrapper; each new instance overwrites it.
     */
    public static StatisticsDatabaseWrapper INSTANCE = null;

    private Database db;

    public static class DBStatisticsRequest implements Serializable {

        private static final long serialVersionUID = -33438870062327583L;
        public int userId;

    }

    public static class DBStatisticsResult implements Serializable {
        private static final long serialVersionUID = -2738041680640992536L;

        /**
         * Holds at most twenty entries, ordered by descending total time.
         */
        public List<QueryStatistics> worstQueries;
        public int userId;
    }

    private static class QueryStatistics implements Serializable {
        private static final long serialVersionUID = -6985693075280851263L;

        private Query query;
        private int count;
        public long time;

        public QueryStatistics(Query query) {
            this.query = query;
        }

        /**
         * Adds one run: time accumulates in milliseconds and count goes up by one.
         */
        public void log(long time) {
            this.time += time;
            this.count++;
        }

        @Override
        public String toString() {
            // The average is integer division, e.g. time 250 over count 3 prints avg:83.
            return query.getId() + " count: " + count + " time: " + time + " avg:" + time/count;
        }


    }

    /**
     * One statistics entry per distinct Query, keyed by the Query object itself.
     */
    private Map<Query, QueryStatistics> stats = new ConcurrentHashMap<Query, QueryStatistics>();

    public StatisticsDatabaseWrapper(Database database) {
        this.db = database;
        INSTANCE = this;
        Postbox.me().listen(new PostboxListener<DBStatisticsRequest>() {
            @Override
            public void handle(
                DBStatisticsRequest request,
                String message,
                long senderSocketId,
                String senderIP,
                long... socketIds
            ) {
                // A userId of 0 acts as a request to every user; otherwise only the thread whose
                // current user matches answers, replying with the same message to senderSocketId.
                if (request.userId == 0 || request.userId == Context.getContext().getUserId()) {
                    DBStatisticsResult result = new DBStatisticsResult();
                    result.userId = Context.getContext().getUserId();
                    result.worstQueries = getWorstQueries();
                    Postbox.me().send(result, message, senderSocketId);
                }
            }
        });
    }

    /**
     * Creates the entry on first sight of a query and then returns the stored one.
     */
    private QueryStatistics get(Query query) {
        if (!stats.containsKey(query)) {
            stats.put(query, new QueryStatistics(query));
        }
        return stats.get(query);
    }
    
    @Override
    public void begin() throws DatabaseException {
        db.begin();
    }

    @Override
    public void commit() throws DatabaseException {
        db.commit();
    }

    @Override
    public int executeQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
        return db.executeQuery(query, parameters);
    }

    @Override
    public void rollback() throws DatabaseException {
        db.rollback();
    }

    @Override
    public DataSet runQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
        // Only runQuery is timed; if the inner call throws, nothing is logged for that run.
        long start = System.currentTimeMillis();
        DataSet ds = db.runQuery(query, parameters);
        get(query).log(System.currentTimeMillis() - start);
        return ds;
    }

    public static CountMap<String> durations = new CountMap<String>();

    private static void logDuration(String string, long duration) {
        durations.add(string, (int)duration);
    }
    public synchronized List<QueryStatistics> getWorstQueries() {
        List<QueryStatistics> list = new ArrayList<StatisticsDatabaseWrapper.QueryStatistics>(stats.values());
        // Sorts by total time, largest first, e.g. totals 900, 40 and 300 come out as 900, 300,
        // 40.
        Collections.sort(list, new Comparator<QueryStatistics>() {
            @Override
            public int compare(QueryStatistics o1, QueryStatistics o2) {
                return (int)(o2.time - o1.time);
            }
        });
        // Keeps the first twenty, or all of them if fewer, and copies the sublist so the result
        // does not depend on the sorted list.
        return new ArrayList<QueryStatistics>(list.subList(0, Math.min(20, list.size())));
    }

    public void printWorstQueries() {
        printWorstQueries(getWorstQueries());
    }

    public static void printWorstQueries(List<QueryStatistics> stats) {
        for (QueryStatistics qs : stats) {
            Logga.Debug("DBStats", qs.toString());
        }
    }
}
