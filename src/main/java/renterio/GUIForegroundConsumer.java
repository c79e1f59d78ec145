/*
 * Runs each runnable later on the default display's UI thread through asyncExec.
 */
package renterio;

import common.Consumer;

import org.eclipse.swt.widgets.Display;

public class GUIForegroundConsumer implements Consumer {

	@Override
	public void run(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}

}
