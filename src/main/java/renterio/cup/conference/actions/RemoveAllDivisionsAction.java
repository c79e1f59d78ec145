/*
 * Opens a dialog, given the selection's local category and handler, that removes groups, then runs
 * its task in a ProgressDialog and returns the task's result.
 */
package renterio.cup.conference.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.RemoveAllDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

/**
 * RemoveAllDivisionsAction removes divisions of given settings. For example remove all qualification divisions etc.
 */
public class RemoveAllDivisionsAction extends TransAction {
  public RemoveAllDivisionsAction(SelectionHandler sh) {
    super(sh);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new RemoveAllDialog(sh.getLocalCategory(),sh);
    if (dialog.open() != 0) {
      return false;
    }
    // The progress dialog runs the task before its result is read.
    ProgressDialog pd = new ProgressDialog(dialog.getTask());
    pd.open();
    pd.run();
    return dialog.getTask().getResult();
  }
}
