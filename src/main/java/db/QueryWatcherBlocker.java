package db;

/** The watcher won't see updates from the database while this is blocking */
public interface QueryWatcherBlocker {

	/**
	 * True while refreshes should be held back.
	 */
	public boolean isBlocked();
	
	public void addUnblockedListener(QueryWatcherUnblockedListener listener);

}
