/*
 * Creates a new version: it takes the latest existing version, proposes the following name in a
 * dialog, and runs the dialog's task under a progress dialog. The task's result becomes the
 * action's result.
 */
package renterio.version.actions;

import db.TransAction;

import modules.common.iface.Version;
import modules.common.impl.VersionImpl;

import org.eclipse.jface.dialogs.Dialog;

import renterio.SelectionHandler;
import renterio.dialog.ProgressDialog;
import renterio.version.dialog.CreateVersionDialog;

public class CreateVersionAction extends TransAction {

  //***************************************
  // Constructors
  //***************************************

  public CreateVersionAction(SelectionHandler sh) {
    super(sh);
  }

  //***************************************
  // From TransAction
  //***************************************

  public boolean fire() {
    // The latest version is only used to derive the proposed next name.
    Version v = (Version) VersionImpl.SQL_last.getEntity();
    CreateVersionDialog dialog = new CreateVersionDialog();
    dialog.init(VersionImpl.nextName(v));
    // On cancel nothing runs and the action reports false.
    if (dialog.open() != Dialog.OK) {
      return false;
    }
    ProgressDialog pd = new ProgressDialog(dialog.getTask());
    pd.open();
    pd.run();
    return dialog.getTask().getResult();    
  }
}
