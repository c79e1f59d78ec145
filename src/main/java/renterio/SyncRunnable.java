package renterio;

import org.eclipse.swt.widgets.Display;

import renterio.async.ASyncRunnable;

/**
 * Class that handles the storage of results by a runnable and does a SyncExec
 * on the default display. The result can be accessed after the execution.
 * 
 * 
 * @param <T>
 */
public abstract class SyncRunnable<T> {
	private T result;

	private class RunnableImpl implements Runnable {

		@Override
		public void run() {
			// Written on the display thread. start() reads it after syncExec has returned.
			result = SyncRunnable.this.run();
		}
	}

	/**
	 * Run method to be implemented
	 * 
	 * @return
	 */
	public abstract T run();

	/**
	 * Executes the runnable on the default display and returns the result of
	 * the runnable.
	 * 
	 * @return
	 */
	public T start() {
		// The display is woken first so a sleeping event loop picks up the syncExec.
		wake();
		Display.getDefault().syncExec(new RunnableImpl());
		return result;
	}

	/**
	 * Keeps at most one wake task pending while the flag is set.
	 */
	private static boolean isWakeRunning = false;

	private static void wake() {
		if (!isWakeRunning) {
			isWakeRunning = true;
			new ASyncRunnable() {

				@Override
				public void run() {
					if (Display.getDefault() != null) {
						Display.getDefault().wake();
					}
					isWakeRunning = false;
				}
			};
		}
	}
}
