/*
 * Opens a rename dialog for a location. When the dialog returns 0, it runs the dialog's task and
 * returns that task's result. Any other return code gives false without running anything.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.common.iface.Location;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ChangeArenaNameDialog;

public class ChangeArenaNameAction extends TransAction {

	private Location location;
	
	public ChangeArenaNameAction(SelectionHandler sh, Location location) {
		super(sh);
		this.location = location;
	}

	@Override
	public boolean fire() {
		ActionTitleAreaDialog dialog = new ChangeArenaNameDialog(sh, location);
		if (dialog.open() != 0) {
			return false;
		}
		// The task runs with a ProgressAdapter, and its result is read straight after start
		// returns.
		dialog.getTask().start(new ProgressAdapter());
		
		return dialog.getTask().getResult();
	}

	@Override
	public String getName() {
		return T.T("Byt namn...");
	}
}
