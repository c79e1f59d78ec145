/*
 * Prints the SQL built for the versions table of the public schema: its DDL, foreign keys, entity
 * procedure, view, trigger function and trigger. main registers two Public instances with the same
 * SchemaManager and calls create() on each directly, and the static schema field ends up pointing
 * at the second one.
 */
package db.construction.schemas;

import db.construction.ProcedureGenerator;
import db.construction.table.Function;
import db.construction.table.SchemaManager;
import db.construction.table.Table;

// prints out a table definition and its generated routines
public class TableGenerator {
	private static Schema schema;

	private static SchemaManager mgr;

	public static void main(String[] args) {
		mgr = new SchemaManager();
		Public publicSchema = new Public(mgr);
		mgr.add(publicSchema);
		publicSchema.create();
		schema = publicSchema;

		Public otherPublic = new Public(mgr);
		mgr.add(otherPublic);
		otherPublic.create();
		schema = otherPublic;

		entityTable("versions");
	}

	/**
	 * getTable returns null for an unknown name, which makes this throw a NullPointerException.
	 */
	private static void table(String name) {
		System.out.println(schema.getTable(name).renderTable());
		System.out.println(String.join(";\n", schema.getTable(name).renderForeignKeys()));
		System.out.println();
	}

	private static void entityTable(String name) {
		Table table = schema.getTable(name);
		System.out.println(table.renderTable());
		System.out.println(String.join(";\n", table.renderForeignKeys()));

		Function entityFunction = table.getEntityFunction(mgr);
		System.out.println(new ProcedureGenerator().generate(entityFunction, schema));

		System.out.println();
		System.out.println(new ProcedureGenerator().createView(table) + ";");

		System.out.println();
		System.out.println(new ProcedureGenerator().createTriggerFunc(table));

		System.out.println();
		System.out.println(new ProcedureGenerator().createTrigger(table));

		System.out.println();
	}
}
