/*
 * Settings page for bank payments, built on GeneralWizardSettingsPage with economy-info and cup
 * invoice payment-info holders plus a bank-account sidebar holder, all on the wizard's SuperModel.
 * The wizard is stored so that isHidden can show the page only when hasBank reports a bank.
 */
package renterio.wizard.openregistration;

import renterio.settings.dialog.holders.cup.CupInvoicePaymentInfoSettingsHolder;
import renterio.settings.dialog.holders.regman.EconomyInfoSettingsHolder;
import renterio.settings.dialog.sidebar.OpenRegistrationBankAccountSidebarSettingsHolder;
import renterio.wizard.newcup.GeneralWizardSettingsPage;

public class BankPaymentPage extends GeneralWizardSettingsPage {
    private NewOpenRegistrationWizard wizard;

    public BankPaymentPage(NewOpenRegistrationWizard wizard) {
        super(wizard, wizard.getSupermodel(),
                common.T.T("Inställningar för bankbetalningar"),
                new EconomyInfoSettingsHolder(wizard.getSupermodel()),
                new CupInvoicePaymentInfoSettingsHolder(wizard.getSupermodel()));
        
        this.addSidebarSettingsHolder(new OpenRegistrationBankAccountSidebarSettingsHolder(wizard.getSupermodel()));
        
        this.wizard = wizard;
    }

    @Override
    public boolean isHidden() {
        return !this.wizard.hasBank();
    }
}
