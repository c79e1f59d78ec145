/*
 * Groups three pages in this order: the organizer contact person, the main responsible and the
 * handover. The forceShow flag is passed to each of them, and the one-argument constructor uses
 * false.
 */
package renterio.wizard.newedition.newedition;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.organizer.WizardWithSuperModel;

/**
 * Kapitlet som ansvarar för att sätta upp vem som ansvarar arrangör-sidan och
 * för överlämningen av tävlingen.
 * 
 */
public class EditionHandoverChapter extends WizardChapter {

	public EditionHandoverChapter(WizardWithSuperModel wizard) {
		this(wizard, false);
	}

	public EditionHandoverChapter(WizardWithSuperModel wizard, boolean forceShow) {
		appendPages(new RequireOrganizerContactPersonPage(wizard, forceShow),//
				new EditionMainResponsiblePage(wizard, forceShow),//
				new EditionHandoverPage(wizard, forceShow));
	}

	@Override
	public Color getButtonColor() {
		// Uses the second colour of the system triad, the same as the other edition chapters shown
		// here.
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Överlämning");
	}

}
