/*
 * Base for the pieces of a table definition. By default a piece contributes no parameters, no
 * columns and no parent routine, and each subclass must render its SQL through toString.
 */
package db.construction.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TablePart {

	public List<Parameter> getParameters(SchemaManager mgr) {
		return new ArrayList<>();
	}

	public Collection<Column> getColumns(SchemaManager mgr) {
		return new ArrayList<>();
	}

	public Function provideFunction(SchemaManager mgr) {
		return null;
	}

	abstract public String toString();
}
