/*
 * Runs the Database transaction and query operations on this client by wrapping each one in a task
 * and passing it to TaskManager's runUnhandled. DatabaseException is passed through unchanged, and
 * every other failure is wrapped in a new DatabaseException. The two query methods attach a
 * listener that sends DatabaseExceptions from their tasks to the subclass's handleException.
 * runQuery also retries once after a ClientReconnectedException, but only if the query is not
 * tainted.
 */
package db;

import common.cache.CacheClientListener;
import common.client.ClientReconnectedException;
import common.log.Logga;
import common.task.IntegerResult;
import common.task.Task;
import common.task.TaskManager;

import db.task.BeginTask;
import db.task.CommitTask;
import db.task.ExecQueryTask;
import db.task.QueryResult;
import db.task.QueryTask;
import db.task.RollbackTask;
import db.task.RunQueryTask;

import java.util.List;

public abstract class ClientDatabase extends Database
{
    private class ClientListenerImpl extends CacheClientListener
    {
        public ClientListenerImpl()
        {
            super(true);
        }

        @Override
        public boolean handleException(Task task, Exception e)
        {
            if(e instanceof DatabaseException)
            {
                // The listener is attached only to ExecQueryTask and RunQueryTask runs in this
                // class, so this cast relies on those tasks being QueryTask instances.
                return ClientDatabase.this.handleException((DatabaseException)e, (QueryTask)task);
            }
            // Other exception types are never passed to the subclass; false is returned for them.
            return false;
        }
    }

    /**
     * Subclass hook for DatabaseExceptions raised by query tasks; its boolean goes back to the
     * listener unchanged.
     */
    protected abstract boolean handleException(DatabaseException e, QueryTask task);

    @Override
    public void begin() throws DatabaseException
    {
        try
        {
            // No listener is given here, so a DatabaseException from BeginTask never reaches
            // handleException.
            TaskManager.me().runUnhandled(new BeginTask());
        }
        catch(DatabaseException e)
        {
            // Caught before the generic Exception clause so an existing DatabaseException is not
            // wrapped a second time.
            throw e;
        }
        catch(Exception e)
        {
            throw new DatabaseException(e);
        }
    }

    @Override
    public void commit() throws DatabaseException
    {
        try
        {
            TaskManager.me().runUnhandled(new CommitTask());
        }
        catch(DatabaseException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new DatabaseException(e);
        }
    }

    @Override
    public int executeQuery(Query query, List<QueryParameter> parameters) throws DatabaseException
    {
        try
        {
            IntegerResult result;
            // If the result is not an IntegerResult, the ClassCastException lands in the generic
            // catch below and becomes a DatabaseException.
            result = (IntegerResult)TaskManager.me().runUnhandled(
                    new ExecQueryTask(query, parameters), new ClientListenerImpl());
            return result.getInteger();
        }
        catch(DatabaseException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new DatabaseException(e);
        }
    }

    @Override
    public void rollback() throws DatabaseException
    {
        try
        {
            TaskManager.me().runUnhandled(new RollbackTask());
        }
        catch(DatabaseException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new DatabaseException(e);
        }
    }

    @Override
    public DataSet runQuery(Query query, List<QueryParameter> parameters) throws DatabaseException
    {
        Logga.Debug("Query", query.getQuery() + "   " + parameters);
        try
        {
            QueryResult result;
            result = (QueryResult)TaskManager.me().runUnhandled(
                    new RunQueryTask(query, parameters), new ClientListenerImpl());
            return result.getDataSet();
        }
        catch(DatabaseException e)
        {
            throw e;
        }
        catch(ClientReconnectedException e)
        {
            // Tainted queries are not retried, and the reconnect exception is wrapped at the throw
            // below.
            if(!query.isTainted())
            {
                Logga.Debug("Query", "RETRY: " + query.getQuery() + "   " + parameters);
                try
                {
                    QueryResult result;
                    // A second ClientReconnectedException here falls into the generic catch and is
                    // wrapped, so a query runs at most twice.
                    result = (QueryResult)TaskManager.me().runUnhandled(
                            new RunQueryTask(query, parameters), new ClientListenerImpl());
                    return result.getDataSet();
                }
                catch(DatabaseException ee)
                {
                    throw ee;
                }
                catch(Exception ee)
                {
                    throw new DatabaseException(ee);
                }
            }
            throw new DatabaseException(e);
        }
        catch(Exception e)
        {
            throw new DatabaseException(e);
        }
    }
}
