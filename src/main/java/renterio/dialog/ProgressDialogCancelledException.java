/*
 * Unchecked exception that ProgressDialog's listener throws from begin, work and end once the
 * dialog is cancelled.
 */
package renterio.dialog;

public class ProgressDialogCancelledException extends RuntimeException {
	private static final long serialVersionUID = -1156212504534493698L;
}
