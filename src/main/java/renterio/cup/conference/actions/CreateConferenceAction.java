/*
 * Opens the conference-creation dialog for the selection's local category and, once it is
 * confirmed, runs the dialog's task inside a ProgressDialog before returning the task's result.
 */
package renterio.cup.conference.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.CreateConferenceDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

/**
 * CreateConferenceAction creates a new conference / group.
 */
public class CreateConferenceAction extends TransAction {
  public CreateConferenceAction(SelectionHandler sh) {
    super(sh);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new CreateConferenceDialog(sh.getLocalCategory());
    if (dialog.open() != 0) {
      return false;
    }
    // The progress dialog must be opened before run, and the result is read from the same task
    // object afterwards.
    ProgressDialog pd = new ProgressDialog(dialog.getTask());
    pd.open();
    pd.run();
    return dialog.getTask().getResult();
  }
}
