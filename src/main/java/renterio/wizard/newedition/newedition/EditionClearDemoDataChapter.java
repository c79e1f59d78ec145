package renterio.wizard.newedition.newedition;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.organizer.WizardWithSuperModel;

/**
 * <p>
 * Klassen ansvarar för att funktionären får en sista chans att rensa demo-datan
 * ur tävlingen som skapats.
 * 
 */
public class EditionClearDemoDataChapter extends WizardChapter {

	private WizardWithSuperModel wizard;

	public EditionClearDemoDataChapter(WizardWithSuperModel wizard) {
		super();
		this.wizard = wizard;
		// The chapter has a single page.
		appendPages(new EditionClearDemoDataPage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Rensa demodata");
	}

}
