/*
 * Wizard chapter holding the single Stripe account lookup page, drawn in the second colour of the
 * system triad with a translated Stripe label.
 */
package renterio.wizard.organizer;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

public class OrganizerStripeChapter extends WizardChapter {
	public OrganizerStripeChapter(WizardWithSuperModel wizard) {
		this.appendPages(new OrganizerStripeLookupPage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Stripe");
	}

}
