/*
 * Wizard chapter holding one page, the travel-paths page, with its button coloured by the first
 * entry of the system triad and given a translated label.
 */
package renterio.wizard.lot.lodging;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.lot.LotWizard;

public class LodgingChapter extends WizardChapter {
	public LodgingChapter(LotWizard wizard) {
		appendPages(new TravlesPage(wizard));
	}
	
	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[0];
	}
	
	@Override
	public String getButtonLabel() {
		return T.T("Boende");
	}
}
