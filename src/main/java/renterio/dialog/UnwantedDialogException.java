/*
 * A checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package renterio.dialog;

public class UnwantedDialogException extends Exception {
	public UnwantedDialogException() {
		super();
	}

	public UnwantedDialogException(String message) {
		super(message);
	}

	public UnwantedDialogException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnwantedDialogException(Throwable cause) {
		super(cause);
	}
}
