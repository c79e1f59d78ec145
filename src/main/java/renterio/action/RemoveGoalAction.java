/*
 * Asks through a RemoveGoalDialog whether to remove a goal. Once confirmed, it runs the dialog's
 * task, which removes the goal, and returns the task's result.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.cup.results.iface.Goal;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;

public class RemoveGoalAction extends TransAction {

private Goal goal;

public RemoveGoalAction(SelectionHandler sh,Goal goal) {
  super(sh);
  this.goal = goal;
  }

protected boolean fire() {
  ActionTitleAreaDialog dialog = new RemoveGoalDialog(goal);
  // Any code other than 0 aborts with false and leaves the goal in place.
  if(dialog.open()!=0) return false;
  dialog.getTask().start(new ProgressAdapter());
  return dialog.getTask().getResult();
  }

public String getText() {
  return T.T("Ta bort mål");
  }
}
