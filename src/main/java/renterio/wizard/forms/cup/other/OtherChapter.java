/*
 * Supplies the wizard chapter that holds a single OtherPage, giving its button the third system
 * triade colour and a translated label.
 */
package renterio.wizard.forms.cup.other;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.forms.cup.CupFormWizard;

public class OtherChapter extends WizardChapter {

	private CupFormWizard wizard;
	
	public OtherChapter(CupFormWizard wizard) {
		this.wizard = wizard;
		appendPages(new OtherPage());
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Övrigt");
	}
	
}
