/*
 * Opens the move-matches dialog for one arena and edition day. On OK it runs the dialog's task
 * under a progress dialog and returns that task's result.
 */
package renterio.schedulenew.bundle.cupmanager.actions;

import db.TransAction;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Arena;

import org.eclipse.jface.dialogs.IDialogConstants;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.bundle.cupmanager.dialog.MoveMatchesDialog;

public class MoveMatchesAction extends TransAction {
    private Arena arena;
    private EditionDay day;
    private ScheduleChanges changes;

    public MoveMatchesAction(SelectionHandler sh, ScheduleChanges changes, Arena arena, EditionDay day) {
        super(sh);
        this.arena = arena;
        this.day = day;
        this.changes = changes;
    }

    @Override
    protected boolean fire() {
        // The dialog gets the caller's schedule changes, so the moves it makes go into the same
        // change set.
        ActionTitleAreaDialog dialog = new MoveMatchesDialog(sh, changes, arena, day);
        int result = dialog.open();

        // Cancel or close returns false without running the task, so no match is moved.
        if (result != IDialogConstants.OK_ID) {
            return false;
        }

        ProgressDialog pd = new ProgressDialog(dialog.getTask());
        pd.open();
        pd.run();

        return dialog.getTask().getResult();
    }
}
