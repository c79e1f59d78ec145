package renterio.dialog;

/**
 * Collects events on a dialog to postpone their execution.
 */
public interface EventCollection {
	/**
	 * Implementations decide when the collected events run.
	 */
	public void addEvent(DialogEvent event);
}
