/*
 * Wraps the single location-type page for the create-location wizard in a chapter. Its button uses
 * the first colour of the system triade.
 */
package renterio.wizard.location.type;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.location.CreateLocationWizard;

public class TypeChapter extends WizardChapter {

	public TypeChapter(CreateLocationWizard wizard) {
		appendPages(new TypePage(wizard));
	}

	@Override public Color getButtonColor() { return GUI.getSystemTriade()[0]; }
	@Override public String getButtonLabel() { return T.T("Typ"); }

}
