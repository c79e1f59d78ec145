/*
 * Binds one settings holder to a sidebar shell. show and hide run synchronously on the SWT display
 * thread. Disabled holders are recorded as locked in the shell, and subclasses then revalidate
 * their models through validateModels.
 */
package renterio.settings.dialog.sidebar;

import org.eclipse.swt.widgets.Display;

public abstract class SidebarManagerImpl implements SidebarManager{

	private SidebarSettingsHolder settingsHolder;
	private SidebarShell shell;

	public SidebarManagerImpl(SidebarSettingsHolder settingsHolder, SidebarShell shell) {
		this.settingsHolder = settingsHolder;
		this.shell = shell;
	}
	
	@Override
	public void show() {
		// syncExec blocks the caller until the shell update has run on the display thread.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				shell.showModelSettingsHolder(true, settingsHolder);
			}
		});
	}
	
	@Override
	public void hide() {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				shell.showModelSettingsHolder(false, settingsHolder);
			}
		});
	}
	
	@Override
	public void manifestEnabled(boolean enabled) {
		// Disabling adds the holder to the shell's locked managers and enabling removes it.
		// validateModels runs afterwards in both cases.
		if (!enabled) shell.addLockedManager(settingsHolder);
		else shell.removeLockedManager(settingsHolder);
		validateModels();
	}
	
	public abstract void validateModels();

}
