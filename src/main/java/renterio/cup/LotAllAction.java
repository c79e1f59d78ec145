/*
 * Opens a lot wizard in a modal WizardDialog and returns true only when the user closes it with
 * OK. The current cup's name decides which of two wizards is used.
 */
package renterio.cup;

import common.context.Context;

import db.TransAction;

import org.eclipse.jface.window.Window;

import renterio.SelectionHandler;
import renterio.wizard.WizardDialog;
import renterio.wizard.WizardSidebarShell;
import renterio.wizard.lot.LotWizard;
import renterio.wizard.lotnew.LotWizardNew;

public class LotAllAction extends TransAction {
    private LotPart lotPart;

    public LotAllAction(SelectionHandler sh, LotPart lotPart) {
        super(sh);
        this.lotPart = lotPart;
    }

    @Override
    protected boolean fire() {
        // A cup name containing "Gothia" gets LotWizard with no sidebar. Every other cup gets
        // LotWizardNew with a sidebar shell.
        if (Context.getContext().getCup().getNameString().contains("Gothia")) {
            LotWizard wizard = new LotWizard(sh, sh.getEdition(), sh.getSubCup());
            WizardDialog dialog = new WizardDialog(null);
            dialog.setWizard(wizard);

            return (dialog.open() == Window.OK);
        } else {
            LotWizardNew wizard = new LotWizardNew(sh, sh.getEdition(), sh.getSubCup());
            WizardDialog dialog = new WizardDialog(null);
            dialog.setWizard(wizard);
            // The sidebar comes from the dialog and is handed to the wizard before open(). The
            // shown code reads the dialog result only after open() returns.
            WizardSidebarShell sidebar = dialog.useSidebarShell();
            wizard.setSidebarShell(sidebar);

            return (dialog.open() == Window.OK);
        }

    }

}
