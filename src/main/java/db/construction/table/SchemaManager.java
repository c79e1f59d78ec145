/*
 * Registers schemas, resolves table names across them, and drives table creation and routine
 * creation schema by schema.
 */
package db.construction.table;

import db.DatabaseException;
import db.construction.schemas.Schema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SchemaManager {
	
	private List<Schema> schemas = new ArrayList<>();
	public Table getTable(String name) {
		String schema = "";
		String table = "";
		// Example: "shop.items" gives schema shop and table items, while "items" uses schema
		// public. With more dots only the first two segments are used. Returns null when no schema
		// has that name.
		if (name.matches(".*\\..*")) {
			String[] matches = name.split("\\.");
			schema = matches[0];
			table = matches[1];
		} else {
			schema = "public";
			table = name;
		}
		for (Schema s: schemas) {
			if (s.schema.equals(schema))
				return s.getTable(table);
		}
		return null;
	}
	
	public void add(Schema schema) {
		schemas.add(schema);
	}
	
	public void run() throws DatabaseException, SQLException {
		// Every schema creates its tables before any schema adds foreign keys, so a key can
		// reference a table in a schema registered later.
		for (Schema s: schemas) {
			s.run();
		}
		for (Schema s: schemas) {
			s.addForeignKeys();
		}
	}
	
	public void createRoutines() throws DatabaseException, SQLException {
		for (Schema s: schemas) {
			s.createRoutines();
		}
	}
}
