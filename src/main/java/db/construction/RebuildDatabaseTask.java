/*
 * Connects the rebuilder and registers the schemas in a SchemaManager. It runs the manager,
 * creates the routines and then runs the SQL files through SQLFileRunner. The connection is closed
 * in finally. Exceptions inside the try are printed, not rethrown, and the task always returns
 * null.
 */
package db.construction;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.construction.schemas.Cache;
import db.construction.schemas.ClubSchema;
import db.construction.schemas.CupMan;
import db.construction.schemas.Lodging;
import db.construction.schemas.Public;
import db.construction.schemas.RegMan;
import db.construction.schemas.Sched;
import db.construction.schemas.Web;
import db.construction.table.SchemaManager;

public class RebuildDatabaseTask extends Task {

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		DatabaseRebuilder.me().connect();
		try {
			SchemaManager mgr = new SchemaManager();
			
			/* Schemas to add to the database */
			mgr.add(new Public(mgr));
			mgr.add(new ClubSchema(mgr));
			mgr.add(new Sched(mgr));
			mgr.add(new CupMan(mgr));
			mgr.add(new Cache(mgr));
			mgr.add(new RegMan(mgr));
			mgr.add(new Lodging(mgr));
			mgr.add(new Web(mgr));
			
			mgr.run();
			mgr.createRoutines();
			
			// The connection is already open here, so SQLFileRunner.main does not connect again.
			SQLFileRunner.main(new String[0]);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseRebuilder.me().disconnect();
		}
		return null;
	}

}
