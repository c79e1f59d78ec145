/*
 * Opens a HandleTeamTimesDialog for one team. When it is confirmed, it starts the dialog's task
 * and returns that task's result.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.cup.iface.BaseTeam;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.HandleTeamTimesDialog;

public class HandleTeamTimesAction extends TransAction {

private BaseTeam team;

public HandleTeamTimesAction(SelectionHandler sh,BaseTeam bt) {
  super(sh);
  this.team = bt;
  }

protected boolean fire() {
  ActionTitleAreaDialog dialog = new HandleTeamTimesDialog(team);
  // Only return code 0 lets the task start; any other code makes fire report false.
  if(dialog.open()!=0) return false;
  dialog.getTask().start(new ProgressAdapter());
  return dialog.getTask().getResult();
  }

public String getName() {
  return T.T("Inspektera tidval...");
  }
}
