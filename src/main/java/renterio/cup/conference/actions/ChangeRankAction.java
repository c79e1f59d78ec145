/*
 * Opens a rank dialog for the held conference and, once it is confirmed, starts the dialog's task
 * with a plain ProgressAdapter, with no progress window, and returns that task's result.
 */
package renterio.cup.conference.actions;

import common.ProgressAdapter;

import modules.cup.iface.Conference;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.ChangeRankDialog;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * ChangeRankAction changes rank of division.
 */
public class ChangeRankAction extends ConferenceAction {
  public ChangeRankAction(SelectionHandler sh,Conference c) {
    super(sh,c);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new ChangeRankDialog(conference);
    // A nonzero return means the dialog was cancelled, so nothing changes and false is returned.
    if (dialog.open() != 0) {
      return false;
    }
    dialog.getTask().start(new ProgressAdapter());
    return dialog.getTask().getResult();
  }
}
