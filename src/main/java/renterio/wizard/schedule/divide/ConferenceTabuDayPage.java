/*
 * Edits conference schedule rules for the wizard's edition and subcup inside a SettingsComposite
 * and saves them when the page is left. createPage builds the composite first. init then creates
 * the SuperModel, the sidebar shell and two settings holders. run, which leave also calls, saves
 * the model only when it can be manifested and no sidebar manager is locked.
 */
package renterio.wizard.schedule.divide;

import common.ProgressAdapter;
import common.Runnable1;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.SettingsComposite;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.ConferenceScheduleRulesParentSettingsHolder;
import renterio.settings.dialog.holders.rules.schedule.ConferenceScheduleRulesSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarShell;
import renterio.wizard.IWizardPage;
import renterio.wizard.schedule.ScheduleWizard;

public class ConferenceTabuDayPage implements IWizardPage {

	private ScheduleWizard wizard;
	private SuperModel supermodel;
	private SettingsComposite sc;
	
	public ConferenceTabuDayPage(ScheduleWizard wizard) {
		this.wizard = wizard;
	}
	
	/* (non-Javadoc)
	 * @see renterio.wizard.IWizardPage#createPage(org.eclipse.swt.widgets.Composite)
	 */
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		sc = body.createControl(SettingsComposite.class, SWT.NONE,true);
		return body;
	}

	/* (non-Javadoc)
	 * @see renterio.wizard.IWizardPage#run()
	 */
	public boolean run() {
		// supermodel is assigned only in init, so init has to run before run or leave; when either
		// check fails nothing is saved and false is returned.
		if (supermodel.canManifest() && !sc.getSidebarShell().hasLockedManagers()) {
			sc.leave();
			// Persist the settings
			supermodel.manifest(new ProgressAdapter());
			return true;
		}
		return false;
	}

	public void init() {
		supermodel = new SuperModel(wizard.edition,wizard.subcup);
		sc.setTopHeight(200, 300);
		sc.setSize(500,500);
		// The callback handed to the sidebar shell does nothing.
		sc.createSidebarShell(supermodel, sc.getShell(),null, new Runnable1<SidebarShell>() {
			public void run(SidebarShell arg) {}
		});
		sc.show(supermodel, new SettingsHolder[] {new ConferenceScheduleRulesParentSettingsHolder(supermodel), new ConferenceScheduleRulesSettingsHolder(supermodel)});

		sc.layout();
	}

	/* (non-Javadoc)
	 * @see renterio.wizard.IWizardPage#leave()
	 */
	public boolean leave() {
		return run();
	}

	public void refresh() {
	}

	/* (non-Javadoc)
	 * @see renterio.wizard.IWizardPage#isHidden()
	 */
	public boolean isHidden() {
		return false;
	}
}
