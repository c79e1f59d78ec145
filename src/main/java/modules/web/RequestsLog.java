/*
 * Logs web requests in public.requestsLog. add creates the row through a database function and
 * returns its id, and the append methods later fill in the response time and, optionally, a
 * response snippet. All three methods swallow exceptions, so a logging failure does not reach the
 * caller.
 */
package modules.web;

import common.cache.NoCache;

import db.Query;
import db.q.NoSync;

public class RequestsLog {

    @NoCache
    @NoSync
    private static final Query query_log = new Query(RequestsLog.class, 1, "SELECT public.requestsLog_add(0, %d, '%s', %d, 0, '', '%s');");

    @NoCache
    @NoSync
    private static final Query query_append = new Query(RequestsLog.class, 2, "UPDATE public.requestsLog"+
                                    " SET responsedate = %d, responsesnippet = '%s' WHERE id = %d");

    @NoCache
    @NoSync
    private static final Query query_appendTime = new Query(RequestsLog.class, 3, "UPDATE public.requestsLog"+
                                    " SET responsedate = %d WHERE id = %d");

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns 0 when the insert fails. Callers pass that id on, and append then skips it.
     */
    public static int add(int userId, String url, long requestDate, String userAgent) {
        int id = 0;
        try{
            id = query_log.getIntValue(userId, escapeLiteral(url), requestDate, escapeLiteral(userAgent));
        }catch(Exception e){}
        return id;
    }

    /**
     * Only ids above zero are updated, so a failed add leads to no write.
     */
    public static void append(int id, long responseDate, String responseSnippet) {
        if(id > 0)
            try{
                query_append.executeQuery(responseDate, escapeLiteral(responseSnippet), id);
            }catch(Exception e){}
    }

    public static void append(int id, long responseDate) {
        if(id > 0)
            try{
            query_appendTime.executeQuery(responseDate, id);
            }catch(Exception e){}
    }

}
