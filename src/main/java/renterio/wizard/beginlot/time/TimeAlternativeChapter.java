/*
 * Supplies the look of the wizard's time-alternative chapter button: no button image (null), the
 * first colour returned by GUI.getSystemTriade(), and a label passed through T.T for translation.
 */
package renterio.wizard.beginlot.time;

import common.T;

import java.awt.Image;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.beginlot.BeginLotWizard;

public class TimeAlternativeChapter extends WizardChapter {

	public TimeAlternativeChapter(BeginLotWizard w) {
	}

	@Override
	protected Image loadButtonImage() {
		return null;
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[0];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Tidsalternativ"); //$NON-NLS-1$
	}
}
