package db;

import java.util.List;

/** Receives the items added, changed and removed by a watcher refresh */
public interface QueryWatcherListener<T> {
	
	public void handleAdded(List<T> added);

	public void handleChanged(List<T> changed);
	
	/**
	 * The watcher calls this before handleAdded and handleChanged; any list may be empty.
	 */
	public void handleRemoved(List<T> removed);

}
