/*
 * Wraps another Database and forwards each call to it, then sleeps before returning, which adds
 * delay to every operation. A failure from the wrapped call is thrown before any sleep happens.
 */
package db;

import java.util.List;
import java.util.Random;

public class LatencyDatabase extends Database {
    private Database db;
    private long latency;
    private int jitter;
    private Random jitterer = new Random();

    public LatencyDatabase(Database database, long latency, int jitter) {
        db = database;
        this.latency = latency;
        this.jitter = jitter;
    }

    /**
     * Sleeps for latency plus an offset drawn from [-jitter/2, jitter-1-jitter/2]. For example,
     * latency 100 and jitter 20 give 100 + (0..19) - 10, so 90 to 109 ms. A latency of 0 skips the
     * sleep even when jitter is set, and an interrupt just ends the sleep early.
     */
    private void simulateLatency() {
        if (latency == 0) {
            return;
        }
        try {
            Thread.sleep(latency + (jitter > 0 ? jitterer.nextInt(jitter) - jitter / 2 : 0));
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void begin() throws DatabaseException {
        db.begin();
        simulateLatency();
    }

    @Override
    public void commit() throws DatabaseException {
        db.commit();
        simulateLatency();
    }

    @Override
    public void rollback() throws DatabaseException {
        db.rollback();
        simulateLatency();
    }

    @Override
    public int executeQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
        int result = db.executeQuery(query, parameters);
        simulateLatency();
        return result;
    }

    @Override
    public DataSet runQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
        DataSet result = db.runQuery(query, parameters);
        simulateLatency();
        return result;
    }

}
