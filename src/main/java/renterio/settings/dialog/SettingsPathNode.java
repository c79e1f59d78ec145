/*
 * Anything the settings tree places by a slash-separated path and can omit by permission.
 */
package renterio.settings.dialog;

public interface SettingsPathNode {
    public String getPath();
    public boolean hasPermission();
}
