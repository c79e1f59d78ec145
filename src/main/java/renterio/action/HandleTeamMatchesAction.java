/*
 * Opens a HandleTeamMatchesDialog for one team within a conference. Once it is confirmed, it
 * starts the dialog's task and returns that task's result.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.HandleTeamMatchesDialog;

public class HandleTeamMatchesAction extends TransAction {

private BaseTeam team;
private Conference conference;

public HandleTeamMatchesAction(SelectionHandler sh,BaseTeam bt,
                               Conference conf) {
  super(sh);
  team = bt;
  conference = conf;
  }

protected boolean fire() {
  // Unlike the comment and times actions, this dialog also gets the selection handler and the
  // conference.
  ActionTitleAreaDialog dialog = new HandleTeamMatchesDialog(sh,conference,team);
  // A non-zero return code ends the action with false before any task runs.
  if(dialog.open()!=0) return false;
  dialog.getTask().start(new ProgressAdapter());
  return dialog.getTask().getResult();
  }

public String getName() {
  return T.T("Inspektera matcher...");
  }
}
