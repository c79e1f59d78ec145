/*
 * Command-line entry point: it logs to the console, sets a developer web context, opens the
 * database and runs RebuildDatabaseTask through the task manager.
 */
package db.construction;

import common.context.Context;
import common.context.DeveloperWebContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.task.TaskManager;

import db.Database;

public class CreateDatabase {
    public static void main(String[] args) {
        /* Set up log output */
        Logga.get().addHandler(new ConsoleLoggaHandler());

        DeveloperWebContext ctx = new DeveloperWebContext();

        Context.setContext(ctx);
        
        Database.open();
        
        TaskManager.me().run(new RebuildDatabaseTask());
    }

}
