/*
 * Opens the end-group dialog for the current local category. If the dialog closes with return code
 * 0, it runs the dialog's task under a progress dialog and returns the task's result; any other
 * code returns false without running anything.
 */
package renterio.cup.playoff.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.playoff.dialogs.CreateEndGroupDialog;
import renterio.dialog.ProgressDialog;

public class CreateEndGroupAction extends TransAction {

	public CreateEndGroupAction(SelectionHandler sh) {
		super(sh);
	}

	@Override
	public boolean fire() {
		CreateEndGroupDialog dialog = new CreateEndGroupDialog(sh.getLocalCategory());
		// The handler must be set before open, because createDialogArea builds the team list's
		// content and label providers from it and reads the local category through it.
		dialog.setSelectionHandler(sh);

		if(dialog.open()!=0)
			return false;

		ProgressDialog pd = new ProgressDialog(dialog.getTask());
		pd.open();
		pd.run();

		return dialog.getTask().getResult();
	}

}
