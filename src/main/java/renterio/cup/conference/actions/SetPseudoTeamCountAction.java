/*
 * Sets the number of empty positions either for one conference or for the whole stage, picking the
 * dialog by which constructor was used, then runs the chosen dialog's task in a ProgressDialog and
 * returns its result.
 */
package renterio.cup.conference.actions;

import db.TransAction;

import modules.cup.iface.Conference;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.SetPseudoTeamCountDialog;
import renterio.cup.conference.dialog.SetPseudoTeamCountForStageDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

/**
 * SetPseudoTeamCountAction assigns number of empty positions available.
 */
public class SetPseudoTeamCountAction extends TransAction {
  /**
   * Stays null when the one-argument constructor is used, which selects the stage-wide dialog.
   */
  private Conference conference;
  public SetPseudoTeamCountAction(SelectionHandler sh, Conference conference) {
    super(sh);
    this.conference = conference;
  }

  public SetPseudoTeamCountAction(SelectionHandler sh) {
    super(sh);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = null;
    // A non-null conference gets the per-conference dialog; otherwise the dialog covers the local
    // category's stage.
    if (conference != null) {
      dialog = new SetPseudoTeamCountDialog(sh.getLocalCategory(),conference);
    } else {
      dialog = new SetPseudoTeamCountForStageDialog(sh.getLocalCategory());
    }
    // A nonzero return from either dialog cancels and returns false.
    if (dialog.open() != 0) {
      return false;
    }
    // Both dialog kinds share the same progress path.
    ProgressDialog pd = new ProgressDialog(dialog.getTask());
    pd.open();
    pd.run();
    return dialog.getTask().getResult();
  }
}
