/*
 * Final chapter of a wizard, with a translated "Slutför" button label and the third colour of the
 * system triad; its constructor keeps nothing from the print wizard passed in.
 */
package renterio.wizard.print.finish;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.print.PrintWizard;

public class FinishChapter extends WizardChapter {

	public FinishChapter(PrintWizard printWizard) {
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Slutför");
	}

}
