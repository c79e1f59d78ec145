package renterio.wizard.newedition.newedition;

import common.T;

import modules.cup.iface.SubCup;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

/**
 * <p>
 * Ansvarar för att sätta upp klasserna för varje subcup i eventet, med en
 * sida per subcup.
 * 
 */
public class EditionCategoryChapter extends WizardChapter {
	private NewCreateEditionWizard wizard;

	/**
	 * Skapar kapitlet.
	 */
	public EditionCategoryChapter(NewCreateEditionWizard wizard) {
		super();
		this.wizard = wizard;
		// One page per subcup, in the order getSubCups returns them; with no subcups the chapter
		// has no pages.
		for (SubCup sc : wizard.getSubCups()) {
			appendPages(new EditionCategoryPage(wizard, sc));
		}
	}

	@Override
	public Color getButtonColor() {
		// Uses the same colour, index 1 of the system triad, as the other edition chapters.
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Klasser");
	}

}
