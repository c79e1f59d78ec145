/*
 * Opens a rank-locking dialog for the held conference and, once it is confirmed, starts its task
 * with a plain ProgressAdapter and returns the task's result.
 */
package renterio.cup.conference.actions;

import common.ProgressAdapter;

import modules.cup.iface.Conference;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.FixTeamRankDialog;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * FixTeamRankAction locks order of a tem in a group's ranking.
 */
public class FixTeamRankAction extends ConferenceAction {
  public FixTeamRankAction(SelectionHandler sh,Conference c) {
    super(sh,c);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new FixTeamRankDialog(conference);
    // Any result other than 0 is treated as cancel and returns false.
    if (dialog.open() != 0) {
      return false;
    }
    dialog.getTask().start(new ProgressAdapter());
    return dialog.getTask().getResult();
  }
}
