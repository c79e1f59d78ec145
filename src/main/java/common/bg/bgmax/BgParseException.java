/*
 * A checked exception holding either a message or a wrapped cause.
 */
package common.bg.bgmax;

public class BgParseException extends Exception {

	public BgParseException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString().
	 */
	public BgParseException(Exception parent) {
		super(parent);
	}
}
