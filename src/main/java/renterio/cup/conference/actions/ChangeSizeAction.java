/*
 * Opens a size dialog for the held conference and, once it is confirmed, starts the dialog's task
 * with a plain ProgressAdapter and returns the task's result.
 */
package renterio.cup.conference.actions;

import common.ProgressAdapter;

import modules.cup.iface.Conference;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.ChangeSizeDialog;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * ChangeSizeAction changes number of clubs in a division.
 */
public class ChangeSizeAction extends ConferenceAction {
  public ChangeSizeAction(SelectionHandler sh, Conference conference) {
    super(sh,conference);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new ChangeSizeDialog(conference);
    // Only return code 0 lets the change go ahead; any other value returns false before the task
    // is started.
    if (dialog.open() != 0) {
      return false;
    }
    dialog.getTask().start(new ProgressAdapter());
    return dialog.getTask().getResult();
  }
}
