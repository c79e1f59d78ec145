/*
 * Wizard chapter holding one NamePage, shown with the second color of the system triade and the
 * translated "Namn" label on its button.
 */
package renterio.wizard.location.name;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.location.CreateLocationWizard;

public class NameChapter extends WizardChapter {
	public NameChapter(CreateLocationWizard wizard) {
		appendPages(new NamePage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Namn");
	}
}
