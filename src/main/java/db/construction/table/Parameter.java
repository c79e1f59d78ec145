/*
 * Wraps a Column to mark it as an input of the table's create routine. It returns itself from
 * getParameters, where the base class returns an empty list, so Table.getParameters collects it.
 * Name, type, nullability and SQL text all come from the wrapped column.
 */
package db.construction.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Parameter extends TablePart {

	private Column col;

	public Parameter(Column col) {
		this.col = col;
	}
	
	public String getName() {
		return col.getName();
	}

	@Override
	public Collection<Column> getColumns(SchemaManager mgr) {
		return col.getColumns(mgr);
	}

	public String getType() {
		return col.getType();
	}

	@Override
	public List<Parameter> getParameters(SchemaManager mgr) {
		List<Parameter> s = new ArrayList<>();
		s.add(this);
		return s;
	}
	
	@Override
	public String toString() {
		return col.toString();
	}
	
	public boolean allowsNull() {
		return col.allowsNull();
	}
}
