/*
 * A Runnable that start() queues to run later on the default Display's UI thread.
 */
package renterio.action;

import org.eclipse.swt.widgets.Display;

public abstract class ASyncAction implements Runnable {

	public void start() {
		Display.getDefault().asyncExec(this);
	}
}
