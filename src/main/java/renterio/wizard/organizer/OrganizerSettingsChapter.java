/*
 * Wizard chapter that holds only the organizer settings page. Its button uses the second system
 * triad colour and the settings label.
 */
package renterio.wizard.organizer;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

public class OrganizerSettingsChapter extends WizardChapter {

	private NewOrganizerWizard wizard;
	
	public OrganizerSettingsChapter(NewOrganizerWizard wizard) {
		this.wizard = wizard;
		appendPages(new OrganizerSettingsPage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Inställningar");
	}

}
