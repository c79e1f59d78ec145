/*
 * Shows the shared supermodel's payment settings as a wizard page, hidden whenever the cup does
 * not use online payments.
 */
package renterio.wizard.openregistration;

import common.T;

import renterio.settings.dialog.holders.cup.PaymentSettingsHolder;
import renterio.wizard.newcup.GeneralWizardSettingsPage;

public class PaymentMethodPage extends GeneralWizardSettingsPage {
	private NewOpenRegistrationWizard wizard;
	
	public PaymentMethodPage(NewOpenRegistrationWizard wizard) {
		super(wizard, wizard.getSupermodel(), T.T("Betalningsmetoder"), new PaymentSettingsHolder(wizard.getSupermodel()));
		this.wizard = wizard;
	}
	
	@Override
	public boolean isHidden() {
		return !wizard.hasStripe();
	}
}
