/*
 * Contract for a pending settings change: detecting it, checking it, applying it.
 */
package renterio.settings.dialog;

import common.ProgressListener;

public interface SettingsChange {
	public boolean isChanged();
	public boolean canManifest();
	public void manifest(ProgressListener pl);
}
