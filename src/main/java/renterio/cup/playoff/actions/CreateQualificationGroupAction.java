/*
 * Opens the qualification-group dialog for the selection's local category. If it closes with code
 * 0, it runs the dialog's prepared task under a progress dialog and reports that task's result;
 * any other close code returns false without running the task.
 */
package renterio.cup.playoff.actions;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.cup.playoff.dialogs.CreateQualificationGroupDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;

public class CreateQualificationGroupAction extends TransAction {

	public CreateQualificationGroupAction(SelectionHandler sh) {
		super(sh);
	}

	@Override
	public boolean fire() {
		ActionTitleAreaDialog dialog = new CreateQualificationGroupDialog(sh.getLocalCategory());
		if(dialog.open()!=0)
			return false;

		ProgressDialog pd = new ProgressDialog(dialog.getTask());
		pd.open();
		pd.run();

		return dialog.getTask().getResult();
	}

}
