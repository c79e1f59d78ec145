/*
 * Wraps the single conference size page of the draw wizard in a chapter. Its button uses the
 * second colour of the system triade.
 */
package renterio.wizard.lot.conferences;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.lot.LotWizard;

public class ConferencesChapter extends WizardChapter {

	public ConferencesChapter(LotWizard wizard) {
		appendPages(new ConferenceSizePage(wizard));
	}

	@Override public Color getButtonColor() { return GUI.getSystemTriade()[1]; }
	@Override public String getButtonLabel() { return T.T("Grupper"); }

}
