/*
 * Writes one row of uuid, action and data into the web.applog table, and any failure is sent to
 * Logga.Crash instead of being thrown.
 */
package modules.web.core.rest.app;

import common.log.Logga;

import db.Query;

public class AppLog {
    private static Query query_insertLogRow = new Query(AppLog.class, 1, "INSERT INTO web.applog (uuid, action, data) VALUES ('%s', '%s', '%s')");

    public static void log(String uuid, String action, String data) {
        try {
            query_insertLogRow.executeQuery(uuid, action, data);
        } catch (Exception e) {
            Logga.Crash(e);
        }
    }
}
