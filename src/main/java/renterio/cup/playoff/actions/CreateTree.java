/*
 * Opens the playoff creation dialog for the selected local category. If it closes with code 0, it
 * runs the dialog's task under a progress dialog and returns the task's boolean result; otherwise
 * it returns false.
 */
package renterio.cup.playoff.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.playoff.dialogs.CreatePlayoffDialog;
import renterio.dialog.ProgressDialog;

public class CreateTree extends TransAction {

	public CreateTree(SelectionHandler sh) {
		super(sh);
	}

	@Override
	public boolean fire() {
		CreatePlayoffDialog dialog = new CreatePlayoffDialog(sh.getLocalCategory());
		if(dialog.open()!=0)
			return false;

		ProgressDialog pd = new ProgressDialog(dialog.getTask());
		pd.open();
		pd.run();

		if(dialog.getTask().getResult())
			return true;
		else
			return false;
	}
}
