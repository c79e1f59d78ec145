/*
 * Settings page where the contact person for card payments is verified. It reuses
 * GeneralWizardSettingsPage with the Stripe personal-settings and verification-settings holders,
 * both built on the wizard's supermodel.
 */
package renterio.wizard.openregistration;

import common.T;

import renterio.settings.dialog.holders.cup.OrganizerStripePersonalSettingsHolder;
import renterio.settings.dialog.holders.cup.OrganizerStripeVerificationSettingsHolder;
import renterio.wizard.newcup.GeneralWizardSettingsPage;

public class VerifyStripePage extends GeneralWizardSettingsPage {

	private NewOpenRegistrationWizard wizard;
	public VerifyStripePage(NewOpenRegistrationWizard wizard) {
		super(wizard, wizard.getSupermodel(), T.T("Verifiera kontaktperson för kortbetalningar"), new OrganizerStripePersonalSettingsHolder(wizard.getSupermodel()), new OrganizerStripeVerificationSettingsHolder(wizard.getSupermodel()));
		this.wizard = wizard;
	}
	
	@Override
	public boolean isHidden() {
		// The page is skipped in test mode, when the wizard has no Stripe account, and when that
		// account is external.
		return wizard.isTestMode() || !wizard.hasStripe() || wizard.hasExternalStripe();
	}

}
