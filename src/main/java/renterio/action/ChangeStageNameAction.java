/*
 * Opens a rename dialog for a stage. If the dialog returns 0, it runs the dialog's task with a
 * ProgressAdapter and returns the task's result; otherwise it returns false.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.cup.iface.Stage;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ChangeStageNameDialog;

public class ChangeStageNameAction extends TransAction {

	private Stage stage;
	
	public ChangeStageNameAction(SelectionHandler sh, Stage stage) {
		super(sh);
		this.stage = stage;
	}

	@Override
	public boolean fire() {
		ActionTitleAreaDialog dialog = new ChangeStageNameDialog(stage);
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
