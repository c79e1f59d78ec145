package db;

import common.AtomicFileLong;
import common.PasswordManager;
import common.Util;
import common.cache.CacheKey;
import common.log.Logga;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.ServletHolder;

public class DistributedDatabase extends Database {
    /** The user a sub server fetches its parent's dumps as, with the password it registers with. */
    public static final String DUMP_USER = "subserver";

    private static DistributedDatabase me;

    public static DistributedDatabase me() {
        return me;
    }

    public static DistributedDatabase createMe(Database database) throws DatabaseException {
        me = new DistributedDatabase(database);
        return me;
    }

    private AtomicFileLong queryId;

    private Database database;

    private boolean lockedTaints;

    private boolean lockedUntaints;
    private AtomicInteger runningUntaints = new AtomicInteger();

    private DistributedDatabase(Database database) throws DatabaseException {
        this.database = database;
        try {
            queryId = new AtomicFileLong("queryId", AtomicFileLong.InconsistencyStrategy.increment);
        } catch (IOException e) {
            throw new DatabaseException(e);
        } catch (AtomicFileLong.AtomicFileInconsistentException e) {
            throw new DatabaseException(e);
        }

        Server webserver = new Server(8092);
        Context staticContext = new Context(webserver, "/dumps", Context.NO_SESSIONS | Context.SECURITY);
        staticContext.setResourceBase("./dumps");
        staticContext.addServlet(new ServletHolder(new DefaultServlet()), "/");
        HashUserRealm subServers = new HashUserRealm("dumps");
        subServers.put(DUMP_USER, PasswordManager.get(PasswordManager.PasswordDomain.webserver).getPassword());
        subServers.addUserToRole(DUMP_USER, DUMP_USER);
        Constraint subServer = new Constraint(Constraint.__BASIC_AUTH, DUMP_USER);
        subServer.setAuthenticate(true);
        ConstraintMapping onlySubServers = new ConstraintMapping();
        onlySubServers.setConstraint(subServer);
        onlySubServers.setPathSpec("/*");
        staticContext.getSecurityHandler().setUserRealm(subServers);
        staticContext.getSecurityHandler().setConstraintMappings(new ConstraintMapping[] { onlySubServers });

        try {
            webserver.start();
        } catch (Exception e) {
            Logga.Crash(e);
        }
    }

    public AtomicFileLong getQueryId() {
        return queryId;
    }

    public void begin() throws DatabaseException {
        Logga.Debug("Warning!",
                "BEGIN, COMMIT AND ROLLBACK CANNOT BE USED WITH DISTRIBUTED " + "DATABASE!");
    }

    public void commit() throws DatabaseException {
        Logga.Debug("Warning!",
                "BEGIN, COMMIT AND ROLLBACK CANNOT BE USED WITH DISTRIBUTED " + "DATABASE!");
    }

    public void rollback() throws DatabaseException {
        Logga.Debug("Warning!",
                "BEGIN, COMMIT AND ROLLBACK CANNOT BE USED WITH DISTRIBUTED " + "DATABASE!");
    }

    public synchronized void lockTaints() {
        while (lockedTaints) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lockedTaints = true;
    }

    public synchronized void unlockTaints() {
        lockedTaints = false;
        notifyAll();
    }

    public synchronized void lockUntaints() {
        synchronized (runningUntaints) {
            lockedUntaints = true;
            while (runningUntaints.get() > 0)
                try {
                    runningUntaints.wait();
                } catch (InterruptedException e) {
                }
        }
    }

    public synchronized void unlockUntaints() {
        lockedUntaints = false;
        synchronized (runningUntaints) {
            runningUntaints.notifyAll();
        }
        notifyAll();
    }

    public void waitForUntaintsNotLocked() {
        synchronized (runningUntaints) {
            while (lockedUntaints) {
                try {
                    runningUntaints.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void log(LoggedQuery query, long starttime, long duration, int result, boolean crashed)
            throws DatabaseException {
        if (query != null) {
            try {
                long id = queryId.getAndIncrement();
                String queryToLog = ConnectionHandler.generateQueryString(query.query,
                        query.parameters);

                List<CacheKey> cacheKeys = query.query.getCacheKeys(query.parameters);
                QueryLog.local().log(id, queryToLog, query.isExecute(), cacheKeys,
                        query.query.getId(), starttime, duration, result, crashed);
            } catch (Throwable t) {
                // Can not crash.

                Logga.Crash(t);
            }
        }
    }

    public static class DumpException extends Exception {
        private static final long serialVersionUID = -5420640647636892156L;

        public DumpException(String error) {
            super(error);
        }

        public DumpException(Throwable error) {
            super(error);
        }

    }

    public int executeQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
        if (query.isTainted()) {
            try {
                lockTaints();
                long start = System.currentTimeMillis();
                int result = -1;
                boolean crashed = false;
                try {
                    result = database.executeQuery(query, parameters);
                    return result;
                } catch (DatabaseException de) {
                    crashed = true;
                    throw de;
                } finally {
                    long duration = System.currentTimeMillis() - start;
                    log(LoggedQuery.logExcecute(query, parameters), start, duration, result,
                            crashed);
                }
            } finally {
                unlockTaints();
            }
        } else {
            waitForUntaintsNotLocked();
            try {
                synchronized (runningUntaints) {
                    waitForUntaintsNotLocked();
                    runningUntaints.incrementAndGet();
                    runningUntaints.notifyAll();
                }
                return database.executeQuery(query, parameters);
            } finally {
                synchronized (runningUntaints) {
                    runningUntaints.decrementAndGet();
                    runningUntaints.notifyAll();
                }

            }
        }
    }

    public DataSet runQuery(Query query, List<QueryParameter> parameters) throws DatabaseException {
        if (query.isTainted()) {
            try {
                lockTaints();
                long start = System.currentTimeMillis();
                int result = -1;
                boolean crashed = false;
                try {
                    DataSet ds;
                    try {
                        ds = database.runQuery(query, parameters);
                        if (ds.next()) {
                            result = Util.toIntSafe(ds.getString());
                        }
                        ds.reset();
                    } catch (DatabaseException de) {
                        crashed = true;
                        throw de;
                    }
                    return ds;
                } finally {
                    long duration = System.currentTimeMillis() - start;
                    log(LoggedQuery.logRun(query, parameters), start, duration, result, crashed);
                }
            } finally {
                unlockTaints();
            }
        } else {
            waitForUntaintsNotLocked();
            try {
                synchronized (runningUntaints) {
                    waitForUntaintsNotLocked();
                    runningUntaints.incrementAndGet();
                    runningUntaints.notifyAll();
                }
                return database.runQuery(query, parameters);
            } finally {
                synchronized (runningUntaints) {
                    runningUntaints.decrementAndGet();
                    runningUntaints.notifyAll();
                }

            }
        }
    }

}
