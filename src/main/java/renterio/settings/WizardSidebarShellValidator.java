/*
 * Sidebar validator for a wizard: each run sets the wizard's error message when the sidebar shell
 * has locked managers, and clears it with null otherwise.
 */
package renterio.settings;

import common.Runnable1;
import common.T;

import renterio.settings.dialog.sidebar.SidebarShell;
import renterio.wizard.IWizard;

public class WizardSidebarShellValidator extends Runnable1<SidebarShell> {

	private IWizard w;
	
	public WizardSidebarShellValidator(IWizard w) {
		this.w = w;
	}
	
	/*
	 * (non-Javadoc)
	 * @see common.Runnable1#run(java.lang.Object)
	 */
	@Override
	public void run(SidebarShell arg) {

		if (arg.hasLockedManagers())
			w.setErrorMessage(T.T("Kontrollera inställningarna"));
		else
			w.setErrorMessage(null);
	}
}
