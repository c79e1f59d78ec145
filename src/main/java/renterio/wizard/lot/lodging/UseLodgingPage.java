/*
 * Wizard page with no control, label or tip text; it is never hidden, and both leave and run
 * return false.
 */
package renterio.wizard.lot.lodging;

import org.eclipse.swt.widgets.Control;

import renterio.Group;
import renterio.wizard.WizardPage;

public class UseLodgingPage extends WizardPage {

	public void init() {
	}

	public boolean leave() {
		return false;
	}

	public boolean run() {
		return false;
	}

	public String getTipText() {
		return null;
	}

	public String getLabel() {
		return null;
	}

	public Control createControl(Group g) {
		return null;
	}
	
	public boolean isHidden() {
		return false;
	}

}
