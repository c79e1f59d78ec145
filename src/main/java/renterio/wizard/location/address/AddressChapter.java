/*
 * Provides the address chapter of the location wizard; its page list stays empty until use(true)
 * adds one AddressPage bound to the wizard.
 */
package renterio.wizard.location.address;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.location.CreateLocationWizard;

public class AddressChapter extends WizardChapter {
	
	private CreateLocationWizard wizard;
	
	public AddressChapter(CreateLocationWizard wizard) {
		this.wizard = wizard;
	}

	/**
	 * Always clears the pages first, so repeated calls never stack pages and use(false) leaves the
	 * chapter empty.
	 */
	public void use(boolean use) {
		tearPages();
		if (use) {
			this.appendPages(new AddressPage(wizard));
		}
		
	}
	
	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Adress");
	}

}
