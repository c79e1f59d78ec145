/*
 * Checked exception raised when a draw cannot be completed.
 */
package algorithm.conference;

public class LotException extends Exception {
	private static final long serialVersionUID = 1L;

	public LotException(String s) {
		super(s);
	}
}
