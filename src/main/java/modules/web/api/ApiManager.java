/*
 * Provides a shared entry point for sending API messages and for inspecting the external API
 * queue. me() takes the concrete manager from the Context once and returns the stored one
 * afterwards. Sending, and starting or stopping senders, are left to that subclass, while the
 * queue statistics read the database directly through @NoCache queries.
 */
package modules.web.api;

import common.cache.NoCache;
import common.cache.NoCup;
import common.context.Context;
import common.intercom.IntercomSender;

import db.DataSet;
import db.Query;

import java.util.List;

public abstract class ApiManager {

    @NoCup
    @NoCache
    private final static Query query_getApiChangesForEdition = new Query(ApiManager.class, 0,
            "SELECT count(*) FROM web.apichanges WHERE editionid = %d");

    @NoCup
    @NoCache
    private final static Query query_getApiQueueForConsumer = new Query(ApiManager.class, 1,
            "SELECT count(*) FROM web.externalApiQueue WHERE editionid = %d");

    /**
     * Counts queue rows with no donetime, meaning entries not yet finished.
     */
    @NoCup
    @NoCache
    private final static Query query_getApiQueueSize = new Query(ApiManager.class, 2,
            "SELECT count(*) FROM web.externalApiQueue WHERE donetime IS NULL ");

    @NoCache
    @NoCup
    private final static Query getQueueError = new Query(ApiManager.class, 3,
          "SELECT addedtime,response FROM web.externalApiQueue WHERE doneTime IS NULL AND response IS NOT NULL ");

    private static ApiManager me;

    /**
     * synchronized so that two first callers cannot both fetch the manager; later calls return the
     * stored instance.
     */
    public static synchronized ApiManager me() {
        if (me == null) {
            me = Context.getContext().getApiManager();
        }
        return me;
    }

    public abstract void send(List<ApiMessage> messages);

    public int getApiChangesQueueSize(int editionId) {
        return query_getApiChangesForEdition.getIntValue(editionId);
    }

    public static int getApiQueueSize() {
        return query_getApiQueueSize.getIntValue();
    }

    /**
     * Returns the added time and response of one unfinished entry that has a response, or null
     * when there is none; the query has no ORDER BY, so the database decides which row comes
     * first.
     */
    public static IntercomSender.QueueError getQueueError() {
        DataSet ds = getQueueError.runQuery();
        if (ds.next()) {
            return new IntercomSender.QueueError(ds.getLong("addedtime"), ds.getString("response"));
        }
        return null;
    }

    public abstract void stopApiSender();

    public abstract void stopApiSender(int id);

    public abstract void startApiSender();

    public abstract void startApiSender(int id);

    public abstract void clearLocalQueue();

    public abstract void fillLocalQueue();

}
