/*
 * Shows a warning panel that asks the user to confirm going on without a bank account, unless the
 * account is already set. The constructor subscribes to two models: the SuperModel, to build the
 * registration-form model on first change, and the RegClubFormSettingsModel, to re-run update() on
 * any add, remove or change. update() decides whether the panel is hidden and whether manager is
 * enabled. buildUI creates the label and checkbox, and the checkbox writes the shared confirmed
 * flag that update() and updateUI read.
 */
package renterio.settings.dialog.sidebar;

import common.T;
import common.Util;

import java.util.Collection;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SidebarSettingsHolder.SidebarTitle("Bank account")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.warning)
@TemplateSidebarSettingsHolder.SidebarConfirm
public class OpenRegistrationBankAccountSidebarSettingsHolder
        extends AbstractSidebarSettingsHolder {

    private RegClubFormSettingsModel         model;
    private SuperModel supermodel;
    private Button                           confirmButton;

    /**
     * Starts false, so while the panel is shown manager stays disabled until the checkbox is
     * ticked; the flag keeps its value when update() hides and re-shows the panel.
     */
    private boolean                          confirmed = false;

    public OpenRegistrationBankAccountSidebarSettingsHolder(SuperModel supermodel) {
        this.supermodel = supermodel;
        this.model = supermodel.model(RegClubFormSettingsModel.class);

        // The SuperModel listener only acts while the model is not yet built, so the build and the
        // first update() run once rather than on every later SuperModel change.
        supermodel.addListener(new ModelChangeAdapter<ITemplate>() {
            @Override
            public void modelChanged() {
                if (!supermodel.isModelBuilt(model)) {
                    supermodel.buildModel(model);
                    update();
                }
            }
        });

        // Every kind of template event leads to the same full re-check, so an edit to the account
        // number immediately hides or shows the panel.
        model.addListener(new ModelChangeAdapter<RegClubFormSettingsModel.RegClubFormSettingsTemplate>() {
            @Override
            public void removed(RegClubFormSettingsModel.RegClubFormSettingsTemplate object) {
                update();
            }

            @Override
            public void added(RegClubFormSettingsModel.RegClubFormSettingsTemplate object) {
                update();
            }

            @Override
            public void changed(Collection<? extends RegClubFormSettingsModel.RegClubFormSettingsTemplate> objects) {
                update();
            }

            @Override
            public void modelChanged() {
                update();
            }
        });

    }

    /**
     * Reads only the first current template and assumes there is at least one; with an empty
     * collection, next() throws NoSuchElementException.
     */
    private void update() {
        RegClubFormSettingsTemplate cps = model.getCurrent()
                .iterator()
                .next();

        // Either a non-empty account number or a cup using the invoices module is enough to clear
        // the warning; for example, a blank account with invoices in use still hides the panel and
        // enables manager.
        if (!Util.isNullOrEmpty(cps.accountNumber) || supermodel.getCup().uses(Cup.Modules.invoices)) {
            manager.hide();
            manager.manifestEnabled(true);
        } else {
            // Re-showing restores the last checkbox state, so an earlier confirmation still
            // counts.
            manager.show();
            manager.manifestEnabled(confirmed);
        }
    }

    @Override
    public Control buildUI(SuperModel supermodel, ColumnGrid columngrid) {
        ColumnGrid cg = columngrid.createControl(ColumnGrid.class, 0, false);
        cg.createControl(Label.class, SWT.WRAP, false)
                .setText(T.T("You have not entered a bank account. \nWe strongly reccomend that you enter a bank account before opening the registration.\n" +
                        "Otherwise, please confirm that you would like to continue without a specific bank account"));

        confirmButton = columngrid.createControl(Button.class, SWT.CHECK | SWT.WRAP, false);
        confirmButton.addSelectionListener(new SelectionAdapter() {

            /*
             * (non-Javadoc)
             *
             * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
             */
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Copies the checkbox state into the shared flag before enabling, so a later
                // update() or updateUI uses the same answer.
                confirmed = confirmButton.getSelection();
                manager.manifestEnabled(confirmed);
            }
        });
        confirmButton.setText(T.T("Continue without bank account"));

        return cg;
    }

    @Override
    public void updateUI(SidebarShell.AsyncLayout layout) {
        // Re-applies the stored confirmation on each layout pass, whether or not the panel is
        // currently shown.
        manager.manifestEnabled(confirmed);
    }

    @Override
    public String getMessage() {
        return T.T("No bank account provided!");
    }

}
