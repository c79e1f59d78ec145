/*
 * Wizard chapter holding one page, the stages page, with its button coloured by the second entry
 * of the system triad and given a translated label.
 */
package renterio.wizard.lot.stages;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.lot.LotWizard;

public class StagesChapter extends WizardChapter {
	public StagesChapter(LotWizard wizard) {
		appendPages(new StagesPage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}
	
	@Override
	public String getButtonLabel() {
		return T.T("Slutspel");
	}
}
