/*
 * Placeholder last page of the new-form wizard: it builds an empty composite, does nothing on
 * init, always lets the wizard leave or run, and is never hidden.
 */
package renterio.wizard.newform.finish;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.wizard.IWizardPage;

public class FinishPage implements IWizardPage {

	@Override
	public Control createPage(Composite parent) {
		return new Composite(parent,SWT.NONE);
	}

	@Override
	public void init() {
	}

	@Override
	public boolean leave() {
		return true;
	}

	@Override
	public boolean run() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
