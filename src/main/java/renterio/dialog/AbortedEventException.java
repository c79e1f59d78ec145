/*
 * Checked exception with no members beyond what Exception itself provides.
 */
package renterio.dialog;

public class AbortedEventException extends Exception {

}
