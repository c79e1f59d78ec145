/*
 * Opens the remove dialog for the given playoff. On close code 0 it starts the dialog's task
 * straight away with a plain ProgressAdapter instead of a progress dialog, so no progress window
 * is shown, then returns the task's result.
 */
package renterio.cup.playoff.actions;

import common.ProgressAdapter;

import db.TransAction;

import modules.cup.iface.Playoff;

import renterio.SelectionHandler;
import renterio.cup.playoff.dialogs.RemoveDialog;
import renterio.dialog.ActionTitleAreaDialog;

public class RemoveAction extends TransAction {

	private Playoff playoff;

	public RemoveAction(SelectionHandler sh, Playoff playoff) {
		super(sh);
		this.playoff = playoff;
	}

	@Override
	public boolean fire() {
		ActionTitleAreaDialog dialog = new RemoveDialog(sh.getLocalCategory(),playoff);
		if(dialog.open()!=0)
			return false;

		dialog.getTask().start(new ProgressAdapter());
		return dialog.getTask().getResult();
	}

}
