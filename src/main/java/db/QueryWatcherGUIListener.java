package db;

/** Allows for updates to be synced with GUI elements */
public interface QueryWatcherGUIListener {

	/**
	 * Loading and loaded are sent only while the watcher holds no items.
	 */
	public void watcherIsLoading();
	
	public void watcherHasLoaded();

	public void watcherHasChanged();


}
