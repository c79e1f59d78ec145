/*
 * Declares a class with no fields, constructors or methods.
 */
package renterio.settings.dialog;

public class SettingsLink
{

}
