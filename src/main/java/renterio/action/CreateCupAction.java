/*
 * Creates a cup through two dialogs: an environment choice, then the cup form, whose task runs
 * inside a progress dialog. Every path after the environment choice reconnects to se, whether the
 * form is cancelled, the task finishes or it throws.
 */
package renterio.action;

import common.T;

import db.TransAction;

import modules.cup.iface.Cup.Environment;

import renterio.SelectionHandler;
import renterio.dialog.CreateCupDialog2;
import renterio.dialog.ProgressDialog_New;
import renterio.main.dialog.ChooseEnvironmentDialog;

public class CreateCupAction extends TransAction {

	public CreateCupAction() {
		super(new SelectionHandler());
	}

	@Override
	public boolean fire() {
		ChooseEnvironmentDialog d = new ChooseEnvironmentDialog();
		if (d.open() == 0) {
			Environment env = d.getEnvironment();
			
			// Connecting happens only when another environment is chosen, since se is the one that
			// every exit path restores.
			if (env != Environment.se)
				Environment.connectToEnvironment(env);
				
			CreateCupDialog2 dialog = new CreateCupDialog2();
			
			if (dialog.open() != 0) {
				Environment.connectToEnvironment(Environment.se);
				return false;
			}
			
			boolean res = false;
			
			try {
				ProgressDialog_New pd = new ProgressDialog_New(dialog.getTask());
				
				pd.open();
				pd.run();
				
				res = dialog.getTask().getResult();
				
				// update runs only after the task completes without throwing; it is an empty
				// public hook that subclasses may override.
				update();
			}
			finally {
				Environment.connectToEnvironment(Environment.se);
			}
			
			return res;
		}
		
		return false;
	}

	@Override
	public String getName() {
		return T.T("Skapa cup...");
	}

	public void update() {
		
	}
}
