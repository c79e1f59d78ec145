/*
 * Checked exception with no fields or message of its own.
 */
package db;

public class TransActionAbortedException extends Exception {
	private static final long	serialVersionUID	= 1L;
}
