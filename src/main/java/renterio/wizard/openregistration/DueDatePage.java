/*
 * Settings page for showing the latest payment dates, built from the economy due and other-due
 * settings holders on the wizard's SuperModel. Like the bank payment page, it is hidden unless the
 * wizard has a bank.
 */
package renterio.wizard.openregistration;

import renterio.settings.dialog.holders.regman.EconomyDueSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyOtherDueSettingsHolder;
import renterio.wizard.newcup.GeneralWizardSettingsPage;

public class DueDatePage extends GeneralWizardSettingsPage {
    private NewOpenRegistrationWizard wizard;

    public DueDatePage(NewOpenRegistrationWizard wizard) {
        super(wizard, wizard.getSupermodel(),
                common.T.T("Visa senaste betaldatum"),
                new EconomyDueSettingsHolder(wizard.getSupermodel()),
                new EconomyOtherDueSettingsHolder(wizard.getSupermodel()));
        this.wizard = wizard;
    }

    @Override
    public boolean isHidden() {
        return !this.wizard.hasBank();
    }
}
