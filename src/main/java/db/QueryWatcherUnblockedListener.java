package db;

/**
 * A blocker calls this so the watcher can rerun a skipped refresh.
 */
public interface QueryWatcherUnblockedListener {

	/** When the blocker has unblocked */
	public void handleUnblocked();

}
