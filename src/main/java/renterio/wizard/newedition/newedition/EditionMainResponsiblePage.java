/*
 * Makes sure the cup has at least one admin with the Admin role before the wizard goes on, by
 * embedding the users settings in a SettingsComposite. createPage only builds the title and the
 * empty composite; init sizes it, creates its sidebar shell with a validator and shows a users
 * settings holder for the super model. run, also called by leave, blocks while the sidebar has
 * locked managers and otherwise ends editing so changes reach the edition. The page appears only
 * when no such admin exists and the cup is not a demo, unless forceShowDemo is set.
 */
package renterio.wizard.newedition.newedition;

import modules.cup.iface.CupAdmin;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.SettingsComposite;
import renterio.settings.WizardSidebarShellValidator;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.UsersSettingsHolder;
import renterio.settings.dialog.models.CupAdminModel;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarShell;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

public class EditionMainResponsiblePage implements IWizardPage {
	private WizardWithSuperModel wizard;
	private SettingsComposite sc;
	private boolean forceShowDemo;

	public EditionMainResponsiblePage(WizardWithSuperModel wizard, boolean forceShowDemo) {
		this.wizard = wizard;
		this.forceShowDemo = forceShowDemo;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, 0);
		CLabel title = body.createControl(CLabel.class, 0, false);
		GUI.setBold(title);
		title.setText(common.T.T("Se till att det finns minst en Huvudansvarig!"));

		sc = body.createControl(SettingsComposite.class, 0, true);
		return body;
	}

	@Override
	public boolean run() {
		// if some person is in ADD mode, show their errors
		if (sc.getSidebarShell().hasLockedManagers())
			return false;

		// conclude all editing so that changes go to the edition.
		sc.leave();

		return true;
	}

	@Override
	public void init() {
		SuperModel supermodel = wizard.getSupermodel();

		sc.setSize(500, 500);
		// The validator replaces the superclass message with the main-responsible message while no
		// Admin-role template exists, and otherwise defers to the superclass check.
		sc.createSidebarShell(supermodel, sc.getShell(), null, new WizardSidebarShellValidator(wizard) {
			@Override
			public void run(SidebarShell arg) {
				if (!hasMainResponsble(supermodel))
					// use customised error message, overriding message from superclass
					EditionMainResponsiblePage.this.wizard.setErrorMessage(common.T.T("Se till att det finns minst en Huvudansvarig!"));
				else
					super.run(arg);
			}
		});
		sc.show(supermodel, new SettingsHolder[]{
				new UsersSettingsHolder(supermodel),
		});
		sc.layout();
	}

	/**
	 * Looks through the current admin templates and returns true at the first one holding the
	 * Admin role; an empty list gives false.
	 */
	static public boolean hasMainResponsble(SuperModel supermodel) {
		CupAdminModel m = supermodel.builtModel(CupAdminModel.class);
		for (CupAdminModel.CupAdminTemplate t : m.getCurrent(true))
			if (t.roles.contains(CupAdmin.CupAdminRole.Admin))
				return true;
		return false;
	}

	@Override
	public boolean leave() {
		return run();
	}

	public void refresh() {
	}

	@Override
	public boolean isHidden() {
		return !isVisible();
	}

	private boolean isVisible() {
		SuperModel sm = wizard.getSupermodel();
		// With no super model the page stays hidden.
		if (sm != null) {
			// hide the page if the cup already has a main responsible
			if (hasMainResponsble(sm))
				return false;
			CupModel.CupTemplate ct = sm.builtModel(CupModel.class).getOnlyTemplate();
			boolean isDemo = ct.cupIsDemo || ct.editionIsDemo;
			return !isDemo || forceShowDemo;
		}
		return false;
	}
}
