/*
 * Schedules itself on construction to run on the SWT display thread after the given delay in
 * milliseconds.
 */
package renterio.async;

import org.eclipse.swt.widgets.Display;

public abstract class TimerRunnable implements Runnable {
    
    public TimerRunnable(int milliseconds) {
        Display.getDefault().timerExec(milliseconds, this);
    }

}
