/*
 * Carries a label string, a time value and a task; run executes the task on the default display's
 * UI thread and blocks the caller until the task finishes.
 */
package renterio.dialog;

import org.eclipse.swt.widgets.Display;

public class DialogEvent {

  private String string;
  private long time;
  private Runnable task;

  public DialogEvent(String string, long time, Runnable task) {
    this.string = string;
    this.time = time;
    this.task = task;
  }

  public String getString() {
    return string;
  }

  public long getTime() {
    return time;
  }

  public void run() {
    Display.getDefault().syncExec(task);
  }

}
