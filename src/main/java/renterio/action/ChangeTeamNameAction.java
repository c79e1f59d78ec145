/*
 * Opens a rename dialog for a team. If the dialog returns 0, it runs the dialog's task with a
 * ProgressAdapter and returns the task's result; otherwise it returns false.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.cup.iface.BaseTeam;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ChangeTeamNameDialog;

public class ChangeTeamNameAction extends TransAction {

	private BaseTeam team;
	
	public ChangeTeamNameAction(SelectionHandler sh, BaseTeam team) {
		super(sh);
		this.team = team;
	}

	@Override
	public boolean fire() {
		ActionTitleAreaDialog dialog = new ChangeTeamNameDialog(team);
		if (dialog.open() == 0) {
			dialog.getTask().start(new ProgressAdapter());
			return dialog.getTask().getResult();
		}

		return false;
	}

	@Override
	public String getName() {
		return T.T("Byt namn...");
	}
}
