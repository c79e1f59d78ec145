/*
 * Base class whose defaults report no change for any path and apply nothing.
 */
package renterio.settings.dialog;

import common.ProgressListener;

public abstract class SettingsChanges {
	public boolean hasChanges(String path) {
		return false;
	}
	
	public void manifest(ProgressListener pl) {
		return;
	}
}
