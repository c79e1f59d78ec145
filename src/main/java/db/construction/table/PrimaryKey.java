/*
 * Renders a primary-key constraint over the given column names; for example {a, b} gives PRIMARY
 * KEY (a, b).
 */
package db.construction.table;

public class PrimaryKey extends TablePart {

	
	private String[] cols;

	public PrimaryKey(String[] cols) {
		this.cols = cols;
	}
	
	public String toString() {
		String s = "PRIMARY KEY (";
		for (int i = 0; i < cols.length; i++) {
			s += cols[i];
			if (i < cols.length - 1) s+= ", ";
		}
		return s + ")";
	}

}
