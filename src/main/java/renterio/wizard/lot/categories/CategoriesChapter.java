/*
 * Wraps the single category selection page of the draw wizard in a chapter. Its button uses the
 * third colour of the system triade.
 */
package renterio.wizard.lot.categories;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.lot.LotWizard;

public class CategoriesChapter extends WizardChapter {

	public CategoriesChapter(LotWizard wizard) {
		appendPages(new CategoriesPage(wizard));
	}

	@Override public Color getButtonColor() { return GUI.getSystemTriade()[2]; }
	@Override public String getButtonLabel() { return T.T("Klasser"); }

}
