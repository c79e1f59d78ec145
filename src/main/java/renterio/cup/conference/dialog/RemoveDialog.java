/*
 * Asks for confirmation before deleting one conference and, on Yes, chains into a
 * LotTargetStagesDialog for the conference's local category. doPrepare opens that second dialog
 * and keeps it. runTask then removes the conference and runs the kept dialog's task with the same
 * progress listener.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;

import modules.cup.iface.Conference;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.SelectionHandler;
import renterio.dialog.CheckableTitleAreaDialog;

public class RemoveDialog extends CheckableTitleAreaDialog {


    private Conference conference;
    private LotTargetStagesDialog dialog;
    private SelectionHandler sh;

    public RemoveDialog(Conference conference, SelectionHandler sh) {
        super("dialog.conference.removeSingle", T.T("Fråga inte i framtiden"));
        this.conference = conference;
        this.sh = sh;
    }

    @Override
    protected boolean doPrepare(int button) {
        // Only Yes opens the follow-up dialog, and proceeding needs it to close with OK; No or any
        // other button returns false.
        switch (button) {
            case IDialogConstants.YES_ID:
                dialog = new LotTargetStagesDialog(conference.getLocalCategory());
                return dialog.open() == Dialog.OK;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void init() {
        // The cup's division format is applied to the conference name so that the title and the
        // message show the name the same way.
        String divFormat = sh.getCup().getFormats().format("<*'division_simple'*>");
        getShell().setText(T.T("Ta bort grupp"));
        setTitle(T.T("Ta bort X", conference.getName().format(divFormat)));
        setMessage(T.T("Vill du verkligen ta bort X?", conference.getName().format(divFormat)));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
        createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, false);
    }


    @Override
    protected void runTask(ProgressListener pl, int button) {
        // dialog is assigned only in doPrepare's Yes branch, so this relies on doPrepare having
        // returned true first.
        conference.remove();
        dialog.getTask().run(pl);
    }
}
