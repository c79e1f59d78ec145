/*
 * Opens the generate dialog for the given playoff within the selection's local category. If it
 * closes with code 0, it shows a progress dialog, runs the dialog's task in it and returns the
 * task's result; any other close code returns false.
 */
package renterio.cup.playoff.actions;

import db.TransAction;

import modules.cup.iface.Playoff;

import renterio.SelectionHandler;
import renterio.cup.playoff.dialogs.GeneratePlayoffDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

public class GenerateTree extends TransAction {

	private Playoff playoff;

	public GenerateTree(SelectionHandler sh, Playoff playoff) {
		super(sh);
		this.playoff = playoff;
	}

	@Override
	public boolean fire() {
		ActionTitleAreaDialog dialog = new GeneratePlayoffDialog(sh.getLocalCategory(), playoff);
		if(dialog.open()!=0)
			return false;

		ProgressDialog pd = new ProgressDialog(dialog.getTask());
		pd.open();
		pd.run();

		return dialog.getTask().getResult();
	}
}
