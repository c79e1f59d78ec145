/*
 * Provides a wizard page that embeds a settings composite for a new organizer. createPage builds
 * the composite. init needs that composite, so it must run afterwards: it sizes the composite and
 * attaches a sidebar shell whose validator is tied to the wizard. It then shows the organizer and
 * invoice settings holders from the wizard's shared super model. Leaving the page calls run, which
 * blocks while the sidebar shell reports locked managers and otherwise lets the composite leave.
 */
package renterio.wizard.organizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.SettingsComposite;
import renterio.settings.WizardSidebarShellValidator;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.organizer.OrganizerInvoiceSettingsHolder;
import renterio.settings.dialog.holders.organizer.OrganizerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.wizard.IWizardPage;

public class OrganizerSettingsPage implements IWizardPage {
	private NewOrganizerWizard wizard;
	private SettingsComposite sc;

	public OrganizerSettingsPage(NewOrganizerWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		this.sc = body.createControl(SettingsComposite.class, SWT.NONE, true);
		return body;
	}

	@Override
	public boolean run() {
		// Returning false keeps the wizard on this page, and sc.leave is reached only once no
		// manager is locked.
		if (sc.getSidebarShell().hasLockedManagers()) {
			return false;
		}

		sc.leave();

		return true;
	}

	@Override
	public void init() {

		SuperModel supermodel = wizard.getSupermodel();

		sc.setSize(500, 500);
		sc.createSidebarShell(supermodel, sc.getShell(), null, new WizardSidebarShellValidator(wizard));
		sc.show(supermodel, new SettingsHolder[] { new OrganizerSettingsHolder(supermodel) });
		sc.show(supermodel, new SettingsHolder[] { new OrganizerInvoiceSettingsHolder(supermodel) });

		sc.layout();
	}

	@Override
	public boolean leave() {
		return run();
	}

	public void refresh() {

	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
