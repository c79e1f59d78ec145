/*
 * Wizard chapter holding one DividePage for the given LotWizard; its button uses the third system
 * triad colour and a translated label.
 */
package renterio.wizard.lot.divide;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.lot.LotWizard;

public class DivideChapter extends WizardChapter {

	public DivideChapter(LotWizard wizard) {
		appendPages(new DividePage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Uppdelning");
	}
}
