/*
 * Opens a rename dialog for the conference held by the ConferenceAction base and, once it is
 * confirmed, starts the dialog's task with a plain ProgressAdapter and returns that task's result.
 */
package renterio.cup.conference.actions;

import common.ProgressAdapter;

import modules.cup.iface.Conference;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.ChangeNameDialog;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * ChangeNameAction changes division name.
 */
public class ChangeNameAction extends ConferenceAction {
  public ChangeNameAction(SelectionHandler sh, Conference c) {
    super(sh,c);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new ChangeNameDialog(conference);
    // Any return other than 0 counts as a cancel, so the task is never started.
    if (dialog.open() != 0) {
      return false;
    }
    dialog.getTask().start(new ProgressAdapter());
    return dialog.getTask().getResult();
  }
}
