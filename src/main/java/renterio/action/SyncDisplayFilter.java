/*
 * Runs the subclass's run on the default display's thread through syncExec, waits for it to
 * finish, and returns its boolean.
 */
package renterio.action;

import org.eclipse.swt.widgets.Display;

public abstract class SyncDisplayFilter {

private boolean result;

private class Run implements Runnable {
  public void run() {
    result = SyncDisplayFilter.this.run();
    }
  }

public abstract boolean run();

public boolean start() {
  Display.getDefault().syncExec(new Run());
  return result;
  }
}
