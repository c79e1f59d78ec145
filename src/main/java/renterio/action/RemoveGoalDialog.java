/*
 * A confirmation dialog for removing a goal from its match, built on a checkable dialog that
 * offers a do-not-ask-again box under the key goal.remove. Its task calls remove on the goal.
 */
package renterio.action;

import common.ProgressListener;
import common.T;

import modules.cup.results.iface.Goal;

import renterio.dialog.CheckableTitleAreaDialog;

class RemoveGoalDialog extends CheckableTitleAreaDialog {

private Goal goal;

public RemoveGoalDialog(Goal goal) {
  super(null,"goal.remove",T.T("Ställ inte den här frågan igen"));
  this.goal = goal;
  }

protected boolean doPrepare(int n) {
  // Prepares only when n is 0; any other value returns false.
  if(n==0) return true;
  else return false;
  }

protected void init() {
  setTitle(T.T("Ta bort mål!"));
  setMessage(T.T("Är du helt säker på att du vill ta bort målet från matchen?"));
  }

protected void runTask(ProgressListener p,int n) {
  goal.remove();
  }
}
