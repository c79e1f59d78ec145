/*
 * Wraps a raw SQL fragment that is emitted verbatim inside a table definition.
 */
package db.construction.table;

public class Custom extends TablePart {

	private String s;

	public Custom(String s) {
		this.s = s;
	}
	
	@Override
	public String toString() {
		return s;
	}
	

	
}
