/*
 * Opens the schedule-matches dialog on a private selection handler, which is separate from the
 * handler given to the constructor. Once the user confirms, it runs the dialog's task under a
 * progress dialog. Callers fill the private handler through set before firing.
 */
package renterio.schedulenew.bundle.cupmanager.actions;

import db.TransAction;

import modules.common.iface.Entity;

import org.eclipse.jface.dialogs.IDialogConstants;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;
import renterio.schedulenew.bundle.cupmanager.dialog.ScheduleMatchesDialog;

public class ScheduleMatchesAction extends TransAction {
    public ScheduleMatchesAction(SelectionHandler sh) {
        super(sh);
    }

    private SelectionHandler creator = new SelectionHandler();

    @Override
    protected boolean fire() {
        // Clears viewers left from an earlier run before a new dialog is built on the same
        // handler.
        creator.clearViewers();

        ActionTitleAreaDialog dialog = new ScheduleMatchesDialog(creator);
        int result = dialog.open();

        if (result != IDialogConstants.OK_ID) {
            return false;
        }

        ProgressDialog pd = new ProgressDialog(dialog.getTask());
        pd.open();
        pd.run();

        return dialog.getTask().getResult();
    }

    /**
     * The argument must be an Entity; any other type fails the cast with a ClassCastException.
     */
    public void set(Object entity) {
        creator.set((Entity) entity);
    }
}
