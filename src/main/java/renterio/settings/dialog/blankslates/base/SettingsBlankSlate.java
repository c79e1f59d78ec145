/*
 * Contract for a settings-tree page that builds its own UI, can veto switching to or from it, and
 * may hide its child entries.
 */
package renterio.settings.dialog.blankslates.base;

import renterio.ColumnGrid;
import renterio.settings.dialog.SettingsPathNode;
import renterio.settings.dialog.models.SuperModel;

public interface SettingsBlankSlate extends SettingsPathNode {
  void buildUI(SuperModel supermodel, ColumnGrid parent, SettingsBlankSlateListener listener);

  void register(SuperModel supermodel);

  void show();

  boolean shouldGrabFocus();

  boolean maySwitchTo();

  boolean maySwitchFrom();

  boolean hideChildren();
}
