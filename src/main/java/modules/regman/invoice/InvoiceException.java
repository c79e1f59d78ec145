package modules.regman.invoice;

/**
 * An invoice could not be created; the half-made invoice has been removed.
 */
public class InvoiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvoiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvoiceException(Throwable cause) {
		super(cause);
	}
}
