package renterio.settings.dialog.sidebar;

/**
 * Controls whether one sidebar is visible and whether it is enabled.
 */
public interface SidebarManager {
	
	public void show();
	
	public void hide();

	public void manifestEnabled(boolean b);

}
