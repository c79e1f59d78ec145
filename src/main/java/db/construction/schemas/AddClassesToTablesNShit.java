/*
 * Prints a SQL migration script built from the schema definitions. The constructor registers and
 * creates eight schemas in one shared SchemaManager, then keeps each table whose entity function
 * is non-null. generateQueries walks those tables and, for each, emits statements to disable
 * triggers, drop its entityView_ view, optionally add and fill a class column from entities,
 * regenerate its trigger and re-enable triggers. The view definitions are held back and written
 * after every table, followed by the statements returned for several view directories. The
 * constructor must finish before generateQueries, since both rely on mgr and tables.
 */
package db.construction.schemas;

import db.construction.ProcedureGenerator;
import db.construction.SQLFileRunner;
import db.construction.table.Function;
import db.construction.table.SchemaManager;
import db.construction.table.Table;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AddClassesToTablesNShit {

	/**
	 * Shared by every schema created in the constructor and passed again to getEntityFunction in
	 * generateQueries, so lookups there see the same registered schemas.
	 */
	private SchemaManager mgr;
	/**
	 * Filled once by the constructor with only tables whose entity function is non-null;
	 * generateQueries walks it in schema-array order, then in each schema's table order.
	 */
	private List<Table> tables = new ArrayList<Table>();
	
	public AddClassesToTablesNShit() {
		mgr = new SchemaManager();
    	Schema[] schemas = {
    			new Public(mgr),
    			new Cache(mgr),
    			new ClubSchema(mgr),
    			new CupMan(mgr),
    			new Lodging(mgr),
    			new RegMan(mgr),
    			new Sched(mgr),
    			new Web(mgr),
    	};
    	
       	// Each schema is added to mgr just before its create runs, so at that point mgr holds it
       	// and every schema earlier in the array.
       	for(Schema schema : schemas) {
       		mgr.add(schema);
    		schema.create();
       	}
       	
       	// A separate pass, run only after all schemas are created, so getEntityFunction is asked
       	// while mgr holds the full set.
       	for(Schema schema : schemas) {
       		for(Table t : schema.tables) {
       			if(t.getEntityFunction(mgr) != null) {
       				tables.add(t);
       			}
       		}
       	}
	}
	
	public StringBuffer generateQueries() {
		StringBuffer sb = new StringBuffer();
		Queue<String> viewQueue = new LinkedList<String>();
		for(Table t : tables) {
			try {
	  			boolean shouldHaveClass = false;
	   			// getEntityFunction is non-null here because the constructor kept only such
	   			// tables, but its call may still be null, which leaves shouldHaveClass false.
	   			Function func = t.getEntityFunction(mgr).call;
    			if(func != null) {
    				Table parentTable = func.t;
    					// Only a function whose t is the table named entities qualifies; such
    					// tables get a class column copied from entities by matching id, plus a
    					// regenerated trigger.
    					shouldHaveClass = parentTable.name.equals("entities");
    			}
    			String tableName = t.schema.schema + "." + t.name;
    			// Example: schema value x and table name y give tableName x.y and viewName
    			// x.entityView_y.
    			String viewName = t.schema.schema + ".entityView_" + t.name;

           		sb.append("-- " + tableName);
        		sb.append("\n");
    			// disable triggers
    			sb.append("ALTER TABLE " + tableName + " DISABLE TRIGGER ALL;");
        		sb.append("\n");
    			// remove view
    			sb.append("DROP VIEW " + viewName + " CASCADE;");
        		sb.append("\n");
    			// add column
        		if(shouldHaveClass) {
        			sb.append("ALTER TABLE " + tableName + " ADD COLUMN class INTEGER;");
        			sb.append("\n");
        			sb.append("UPDATE " + tableName + " SET class = entities.class FROM entities WHERE entities.id = " + tableName + ".id;");
        			sb.append("\n");
        		}
    			// insert new view
    			String viewSql = new ProcedureGenerator().createView(t) + ";";
    			// Held until every table is processed, since a view written now could be dropped
    			// again by a later table's DROP VIEW ... CASCADE.
    			viewQueue.add(viewSql);
    			// insert new trigger
    			if(shouldHaveClass) {
    				sb.append(new ProcedureGenerator().generate(t.getEntityFunction(mgr), t.schema) + ";");
            		sb.append("\n");
	    		}
				// enable triggers
            	sb.append("ALTER TABLE " + tableName + " ENABLE TRIGGER ALL;");
        		sb.append("\n");
			}
			catch(Exception e) {
				// A failure reports the table on stderr and moves on; statements already appended
				// for that table stay in the buffer.
				System.err.println("EXCEPTION: "+e.toString()+" when modifying table " + t.schema.schema+"."+t.name);
			}
		}
		// Views come out in the same order their tables were processed.
		for(String view : viewQueue) {
			sb.append(view + ";\n");
		}
		
		SQLFileRunner runner = new SQLFileRunner();
		for(String dir : new String[]{
				"src/db/construction/view/pub/",
				"src/db/construction/view/cm/",
				"src/db/construction/view/sched/",
				"src/db/construction/view/cache/",
				"src/db/construction/view/regman/"
		}) {
			sb.append("-- " + dir + "\n");
			// Each directory's statements follow a comment naming it, and each returned string
			// gets a semicolon appended here.
			for(String q : runner.runSQL(dir)) {
				sb.append(q + "; \n");
			}
		}

		return sb;
	}
	
	public static void main(String[] args) {
		// Only the SQL goes to stdout while per-table errors go to stderr, so stdout can be
		// redirected into a script file.
		System.out.println(new AddClassesToTablesNShit().generateQueries());
	}
}
