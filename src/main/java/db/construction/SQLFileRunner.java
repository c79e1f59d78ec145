/*
 * Collects SQL text from .sql files in fixed directories. It executes the views and procedures in
 * passes until a pass has no failure, then runs the trigger files once and commits. runSQLFile
 * only returns a file's text. On a read error the error is printed and the text read so far is
 * returned.
 */
package db.construction;

import db.DatabaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLFileRunner {

	public String runSQLFile(String filename) {
		String query = "";
		try {
			BufferedReader buf = new BufferedReader(new FileReader(filename));
			
			String l;
			while((l=buf.readLine())!=null) {
				// Each line gets a newline back, so line breaks inside the SQL are kept.
				query += l + "\n";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return query;
	}
	
	public List<String> runSQL(String directory) {
		List<String> queries = new ArrayList<String>();
		// The filter accepts any name ending in "sql". File.list returns null when the directory
		// does not exist or is not a directory.
		String[] files = new File(directory).list(new FilenameFilter() {public boolean accept(File dir, String name) {return name.endsWith("sql");}});
		
		System.err.println("-- " + directory);
		if (files == null)
			return queries; // a folder with no SQL file is not kept in the tree
		for(String q : files){  
			// directory must end with a separator because the file name is appended directly:
			// "…/pub/" + "a.sql".
			queries.add(runSQLFile(directory + q));
		}
		return queries;
	}
	
	public static void main(String[] args) throws DatabaseException, SQLException {
		// Run on its own (not from RebuildDatabaseTask) it opens the connection itself.
		if (DatabaseRebuilder.me().getConnection() == null)
			DatabaseRebuilder.me().connect();
		
		List<String> queries = new ArrayList<String>();

		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/view/pub/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/view/cm/"));
		
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/club/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/pub/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/regman/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/cm/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/sched/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/view/sched/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/web/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/cache/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/view/cache/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/view/regman/"));
		
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/lodging/"));
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/web/"));
		
		queries.addAll(new SQLFileRunner().runSQL("src/db/construction/procedure/matches/"));
		
		/* Repeat until no query fails; queries referring to objects not yet created are retried */
		boolean good;
		// Each pass runs every query again, including those that succeeded in an earlier pass.
		do{ good = true;
			for(String q : queries) { try {
				DatabaseRebuilder.me().execQuery(q);
			} catch (SQLException e) {
				good = false;
				e.printStackTrace();
				// Shows at most the first 50 characters of the failing query.
				System.out.println(" IN " + q.substring(0, Math.min(50, q.length())) + "\n\n ");
				// Only errors whose message contains "does not exist" lead to another pass. Any
				// other SQLException prints the whole query and ends main with a
				// DatabaseException.
				if (e.getMessage().indexOf("does not exist") == -1) {
					System.out.println(q);
					throw new DatabaseException(e);
				}
			} }			
		}while(good != true);

		
		// Trigger files run after the loop, once each and without retry; a failure throws
		// SQLException out of main.
		for(String q : new SQLFileRunner().runSQL("src/db/construction/trigger/cm/")) {System.out.println(q); DatabaseRebuilder.me().execQuery(q);}
		for(String q : new SQLFileRunner().runSQL("src/db/construction/trigger/sched/")) {System.out.println(q); DatabaseRebuilder.me().execQuery(q);}
		for(String q : new SQLFileRunner().runSQL("src/db/construction/trigger/cache/")) {System.out.println(q); DatabaseRebuilder.me().execQuery(q);}
		for(String q : new SQLFileRunner().runSQL("src/db/construction/trigger/pub/")) {System.out.println(q); DatabaseRebuilder.me().execQuery(q);}
		for(String q : new SQLFileRunner().runSQL("src/db/construction/trigger/regman/")) {System.out.println(q); DatabaseRebuilder.me().execQuery(q);}
		for(String q : new SQLFileRunner().runSQL("src/db/construction/trigger/lodging/")) {System.out.println(q); DatabaseRebuilder.me().execQuery(q);}
		for(String q : new SQLFileRunner().runSQL("src/db/construction/trigger/web/")) {System.out.println(q); DatabaseRebuilder.me().execQuery(q);}
		// COMMIT is sent as an ordinary statement once all triggers are created.
		DatabaseRebuilder.me().execQuery("COMMIT");
	}


}
