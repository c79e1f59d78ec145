/*
 * Wizard chapter that holds only the organizer lookup page. Its button uses the second system
 * triad colour and the registry-search label.
 */
package renterio.wizard.organizer;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

public class OrganizerLookupChapter extends WizardChapter {

	private NewOrganizerWizard wizard;
	
	public OrganizerLookupChapter(NewOrganizerWizard wizard) {
		this.wizard = wizard;
		appendPages(new OrganizerLookupPage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Registersök");
	}

}
