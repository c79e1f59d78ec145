/*
 * Base for runnables that schedule themselves on the SWT display thread as soon as they are
 * constructed.
 */
package renterio.async;

import org.eclipse.swt.widgets.Display;

public abstract class ASyncRunnable implements Runnable {

    public ASyncRunnable() {
        Display.getDefault().asyncExec(this);
    }

}
