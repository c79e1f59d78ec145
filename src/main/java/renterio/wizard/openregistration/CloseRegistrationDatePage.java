/*
 * Settings page for when registration closes, showing the auto-close settings holder for the club
 * registration form on the wizard's SuperModel. It is hidden while the wizard is in test mode.
 */
package renterio.wizard.openregistration;

import renterio.settings.dialog.holders.regman.RegClubFormAutoCloseSettingsHolder;
import renterio.wizard.newcup.GeneralWizardSettingsPage;

public class CloseRegistrationDatePage extends GeneralWizardSettingsPage {
    private NewOpenRegistrationWizard wizard;

    public CloseRegistrationDatePage(NewOpenRegistrationWizard wizard) {
        super(wizard, wizard.getSupermodel(),
                common.T.T("När stänger anmälan?"),
                new RegClubFormAutoCloseSettingsHolder(wizard.getSupermodel()));
        this.wizard = wizard;
    }

    @Override
    public boolean isHidden() {
        return this.wizard.isTestMode();
    }
}
