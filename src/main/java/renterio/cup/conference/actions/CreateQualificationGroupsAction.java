/*
 * Opens the qualification-group dialog for the selection's local category and, once it is
 * confirmed, runs its task in a ProgressDialog and returns that task's result.
 */
package renterio.cup.conference.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.CreateQualificationGroupDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

/**
 * CreateQualificationGroupsAction generates qualification groups.
 */
public class CreateQualificationGroupsAction extends TransAction {
  public CreateQualificationGroupsAction(SelectionHandler sh) {
    super(sh);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new CreateQualificationGroupDialog(sh.getLocalCategory());
    if (dialog.open() != 0) {
      return false;
    }
    // The same task instance is shown by the progress dialog and queried for the result
    // afterwards.
    ProgressDialog pd = new ProgressDialog(dialog.getTask());
    pd.open();
    pd.run();
    return dialog.getTask().getResult();
  }
}
