/*
 * Holds one column's name, SQL type, default value and nullability, and renders it as a column
 * definition line. Identity is the name alone: two columns with the same name are equal and hash
 * alike whatever their types, so sets of columns keep only one per name.
 */
package db.construction.table;

import java.util.ArrayList;
import java.util.Collection;

public class Column extends TablePart {

	private String type;
	private String name;
	private boolean allowNull;
	private String defaultValue;

	public Column(String name, String type, String defaultValue, boolean allowNull) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.allowNull = allowNull;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	
	

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Column) {
			return name.equals(((Column)obj).name);
		} else {
			return false;
		}
	}

	@Override
	public Collection<Column> getColumns(SchemaManager mgr) {
		Collection<Column> c = new ArrayList<>();
		c.add(this);
		return c;
	}

	@Override
	public String toString() {
		// Example: id, INTEGER, default 0, allowNull false gives "id INTEGER DEFAULT 0 NOT NULL ".
		// The DEFAULT clause is emitted in every case.
		return name + " " + type + " DEFAULT " + defaultValue + (allowNull ? "" : " NOT NULL ");
	}

	public String getType() {
		return type;
	}

	public boolean allowsNull() {
		return allowNull;
	}
}
