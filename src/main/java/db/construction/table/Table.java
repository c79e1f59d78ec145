/*
 * Describes one table as an ordered array of parts and renders its CREATE TABLE and foreign-key
 * statements. Tables form an inheritance chain through an id foreign key: getEntityFunction builds
 * the chained create routines, getColumns merges inherited columns, and renderTable adds a class
 * column where the parent is entities. cols must be assigned before any method here is used.
 */
package db.construction.table;

import db.construction.schemas.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class Table {
	
	public String name;
	public TablePart[] cols;
	public Schema schema;
	private boolean indexable;
	
	public Table(String name, Schema schema) {
		this.name = name;
		this.schema = schema;
	}
	
	public String renderTable() {
		String sql = "CREATE TABLE " + schema.schema + "." + name + " (\n";
		// Foreign keys may point at tables created later, so renderForeignKeys adds them afterwards.
		List<TablePart> parts = new ArrayList<>();
		for (TablePart s: cols) {
			if (!(s instanceof ForeignKey))
				parts.add(s);
		}
		for (TablePart s: parts) {
			String partString = s.toString();
			sql += "    " + partString;
			// The last kept part is found by reference, and it alone gets no trailing comma.
			if (s != parts.get(parts.size() - 1))
				sql += ",";
			sql += "\n";
			
			// A part whose text starts with "id " is followed by a class column only when the
			// direct parent routine belongs to entities. Deeper descendants don't get it.
			if (partString.startsWith("id ")) {
				Function f = getEntityFunction(schema.mgr);
				if (f != null && f.call != null) { 
					Table parentTable = f.call.t;
					if (parentTable.name.equals("entities")) {
						sql += "    class INTEGER NOT NULL, \n";
					}
				}
			}
		}
		sql += "); ";
		return sql;
	}

	public List<String> renderForeignKeys() {
		List<String> sql = new ArrayList<>();
		for (TablePart s: cols) {
			if (s instanceof ForeignKey)
				sql.add("ALTER TABLE " + schema.schema + "." + name + " ADD " + s);
		}
		return sql;
	}

	public Collection<Column> getColumns(SchemaManager mgr) {
		Collection<Column> columns = new LinkedHashSet<>();
		// Ancestor columns are added first. Because Column equality is by name, the LinkedHashSet
		// keeps an ancestor's column over a same-named own column.
		Function nextFunc = getEntityFunction(mgr).call;
		if ((nextFunc) != null) { 
			Table next = nextFunc.t;
			columns.addAll(next.getColumns(mgr));
		}
		for (TablePart tp: cols) {
			columns.addAll(tp.getColumns(mgr));
		}
		return columns;
	}
	
	public List<Parameter> getParameters(SchemaManager mgr) {
		List<Parameter> params = new ArrayList<>();
		// Only Parameter parts contribute; other parts return empty lists.
		for (TablePart tp: cols) {
			params.addAll(tp.getParameters(mgr));
		}
		return params;
	}
	
	public Function getEntityFunction(SchemaManager mgr) {

		// entities is the root, so its routine has no parameters and no call. Otherwise the first
		// part that supplies a parent routine produces name + "Create" with this table's
		// parameters, calling the parent; for example personsCreate calls entitiesCreate. Returns
		// null when no part supplies one. New Function objects are built on every call.
		if (name.equals("entities")) {
			return new Function("entitiesCreate", this);
		} else {
			for (TablePart tp: cols) {
				Function f = tp.provideFunction(mgr);
				if (f != null) {
					Function func = new Function(name + "Create", this);
					func.parameters = getParameters(mgr);
					func.call = f;
					return func;
				}
			}
			return null;
		}
		
	}
	
	public void indexable() {
		indexable = true;
	}
	
	public boolean isIndexable() {
		return indexable;
	}
}
