/*
 * Wizard chapter holding the summary page of a new organizer wizard, labelled with the translated
 * finish text and drawn in the system triad's second colour.
 */
package renterio.wizard.organizer;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

public class OrganizerSummaryChapter extends WizardChapter {
	@SuppressWarnings("unused")
	private NewOrganizerWizard wizard;

	public OrganizerSummaryChapter(NewOrganizerWizard wizard) {
		this.wizard = wizard;

		this.appendPages(new OrganizerSummaryPage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Slutför");
	}
}
