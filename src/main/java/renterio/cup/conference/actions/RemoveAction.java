/*
 * Opens a removal dialog for the held conference and the selection handler and, once it is
 * confirmed, starts its task with a plain ProgressAdapter and returns the task's result.
 */
package renterio.cup.conference.actions;

import common.ProgressAdapter;

import modules.cup.iface.Conference;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.RemoveDialog;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * RemoveAction removes a division.
 */
public class RemoveAction extends ConferenceAction {
  public RemoveAction(SelectionHandler sh,Conference conference) {
    super(sh,conference);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new RemoveDialog(conference,sh);
    // A nonzero return cancels before anything is removed.
    if (dialog.open() != 0) {
      return false;
    }
    dialog.getTask().start(new ProgressAdapter());
    return dialog.getTask().getResult();
  }
}
