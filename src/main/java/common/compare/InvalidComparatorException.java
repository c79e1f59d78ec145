/*
 * Checked exception for a comparator name that cannot be resolved, naming it in the message.
 */
package common.compare;

public class InvalidComparatorException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidComparatorException() {
		super();
	}
	
	public InvalidComparatorException(String name) {
		super("Illegal Comparator name: " + name);	
	}
	
}
