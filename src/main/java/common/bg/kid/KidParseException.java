/*
 * Checked parse failure, carrying either a message or an underlying exception.
 */
package common.bg.kid;

public class KidParseException extends Exception {

	public KidParseException(String message) {
		super(message);
	}

	public KidParseException(Exception parent) {
		super(parent);
	}
}
