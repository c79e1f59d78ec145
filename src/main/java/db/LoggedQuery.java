/*
 * Captures a query with its parameters, plus the current context's user and cup at creation, so it
 * can be replayed later under that identity. Its two private subclasses choose whether replay goes
 * through runQuery or executeQuery. The factories return null for noSync queries. run() installs
 * the captured user and cup id, calls doRun, then clears both.
 */
package db;

import common.context.Context;
import common.log.Logga;

import java.io.Serializable;
import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;

public abstract class LoggedQuery implements Serializable {

    private static final long serialVersionUID = -5486584388141068918L;

    private static class LoggedRunQuery extends LoggedQuery {
        private static final long serialVersionUID = -8636150439582461211L;

        public LoggedRunQuery(Query query, List<QueryParameter> parameters) {
            super(query, parameters);
        }

        @Override
        public void doRun(Database database) throws DatabaseException {
            Logga.Debug("LoggedQuery", "Running query with id: " + id);
            // The replayed DataSet is discarded; only the side effects of running it matter here.
            database.runQuery(query, parameters);
        }

        @Override
        public boolean isExecute() {
            return false;
        }

    }

    private static class LoggedExcecuteQuery extends LoggedQuery {
        private static final long serialVersionUID = -3207079261364611046L;

        public LoggedExcecuteQuery(Query query, List<QueryParameter> parameters) {
            super(query, parameters);
        }

        @Override
        public void doRun(Database database) throws DatabaseException {
            database.executeQuery(query, parameters);
        }

        @Override
        public boolean isExecute() {
            return true;
        }

    }

    /**
     * Returns null when the query is marked noSync, so callers must handle null.
     */
    public static LoggedQuery logRun(Query query, List<QueryParameter> parameters) {
        if (!query.isNoSync()) {
            return new LoggedRunQuery(query, parameters);
        } else {
            return null;
        }
    }

    public static LoggedQuery logExcecute(Query query, List<QueryParameter> parameters) {
        if (!query.isNoSync()) {
            return new LoggedExcecuteQuery(query, parameters);
        } else {
            return null;
        }
    }

    /**
     * Static counter shared by all instances, so it is not serialized. Each construction takes the
     * current value and increments it, so ids start again at 1 in a new JVM.
     */
    public static long nextId = 1;

    protected Query query;

    protected List<QueryParameter> parameters;

    protected long id;

    /**
     * Written along with the query when it is serialized, so a replay can run under the identity
     * that first issued it.
     */
    private User user;
    private Cup cup;

    public LoggedQuery(Query query, List<QueryParameter> parameters) {
        this.query = query;
        this.parameters = parameters;

        id = nextId++;

        user = Context.getContext().getUser();
        cup = Context.getContext().getCup();
    }

    public long getId() {
        return id;
    }

    public final void run(Database database) throws DatabaseException {
        Context.getContext().setUser(user);
        // A null cup maps to id 0. Afterwards the user becomes null and the cup id 0; the
        // context's earlier values are not restored.
        Context.getContext().setCupId(cup == null ? 0 : cup.getId());

        doRun(database);

        Context.getContext().setUser(null);
        Context.getContext().setCupId(0);
    }

    protected abstract void doRun(Database database) throws DatabaseException;

    public abstract boolean isExecute();

    public String toString() {
        return query + " with params " + parameters;
    }
}
