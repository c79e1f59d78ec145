/*
 * Groups the four economy pages of the cup form wizard into one chapter, in the order settings,
 * categories, lodging and payment description, and supplies the chapter button's label and color.
 */
package renterio.wizard.forms.cup.economy;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.forms.cup.CupFormWizard;

public class EconomyChapter extends WizardChapter {

	private CupFormWizard wizard;

	public EconomyChapter(CupFormWizard wizard) {
		this.wizard = wizard;
		appendPages(new EconomySettingsPage(), new CategoryPage(wizard),
				new LodgingPage(wizard), new PaymentDescriptionPage());
	}

	public Color getButtonColor() {
		return GUI.getSystemTriade()[0];
	}

	public String getButtonLabel() {
		return T.T("Ekonomi");
	}

}
