/*
 * Describes a foreign-key constraint and renders it as SQL. A key on the column named id also
 * links the table to the referenced table as its parent entity. Table leaves these out of CREATE
 * TABLE and issues them later as ALTER TABLE statements.
 */
package db.construction.table;

public class ForeignKey extends TablePart {
	
	private String column;
	private String foreignTable;
	private String foreignColumn;
	private boolean setNull = false;
	private boolean restrict = false;
	public ForeignKey(String column, String foreignTable, String foreignColumn, boolean setNull, boolean restrict) {
		this.column = column;
		this.foreignTable = foreignTable;
		this.foreignColumn = foreignColumn;
		this.setNull = setNull;
		this.restrict = restrict;
	}

	public ForeignKey(String column, String foreignTable, String foreignColumn) {
		this(column, foreignTable, foreignColumn, false, false);
	}
	
	@Override
		public Function provideFunction(SchemaManager mgr) {
			// Only an id key yields a parent routine: the referenced table's create function,
			// which Table.getEntityFunction chains beneath its own. Every other key returns null.
			if (column.equals("id")) {
				Table t = mgr.getTable(foreignTable);
				Function f = t.getEntityFunction(mgr);
				return f;
			} else {
				return null;
			}
		}
	
	public String toString() {
		// setNull is checked first, so with both flags set the clause is ON DELETE SET NULL. With
		// neither flag it is ON DELETE CASCADE. Updates cascade in all three cases.
		if (setNull) {
			return "FOREIGN KEY (" + column + ") REFERENCES " + foreignTable + " (" + foreignColumn + ") ON DELETE "
			+ "SET NULL ON UPDATE CASCADE";
		}
		else if(restrict) {
			return "FOREIGN KEY (" + column + ") REFERENCES " + foreignTable + " (" + foreignColumn + ") ON DELETE "
					+ "RESTRICT ON UPDATE CASCADE";
		} else {
			return "FOREIGN KEY (" + column + ") REFERENCES " + foreignTable + " (" + foreignColumn + ") ON DELETE " + 
				"CASCADE ON UPDATE CASCADE";
		}
	}
	
}
