/*
 * Declares three operations: create into a ColumnGrid, connect to a SettingsContainer, and
 * refresh.
 */
package renterio.settings;

import modules.common.iface.SettingsContainer;

import renterio.ColumnGrid;

public interface SettingsManager {

	public void create(ColumnGrid body);

	public void connect(SettingsContainer view);

	public void refresh();
}
