/*
 * Empty class with no fields or methods.
 */
package renterio.settings.dialog;

public class ObjectProgressListener {
}
