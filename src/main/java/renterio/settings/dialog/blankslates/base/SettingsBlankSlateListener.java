/*
 * Callbacks that let a page open another settings path or refresh the tree.
 */
package renterio.settings.dialog.blankslates.base;

public interface SettingsBlankSlateListener {
  public void showPath(String path);

  public void refreshTree();
}
