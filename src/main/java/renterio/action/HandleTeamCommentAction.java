/*
 * Opens a HandleTeamCommentDialog for one team. When the dialog is confirmed, it starts the
 * dialog's task and returns that task's result as the outcome of fire.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.cup.iface.BaseTeam;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.HandleTeamCommentDialog;

public class HandleTeamCommentAction extends TransAction {

private BaseTeam team;

public HandleTeamCommentAction(SelectionHandler sh,BaseTeam bt) {
  super(sh);
  this.team = bt;
  }

protected boolean fire() {
  ActionTitleAreaDialog dialog = new HandleTeamCommentDialog(team);
  // Any return code other than 0 ends the action here with false, so the task never starts.
  if(dialog.open()!=0) return false;
  dialog.getTask().start(new ProgressAdapter());
  return dialog.getTask().getResult();
  }

public String getName() {
  return T.T("Titta på kommentar...");
  }
}
