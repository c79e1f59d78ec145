/*
 * Wizard page that edits the edition's team-dependency settings in a SettingsComposite and saves
 * them when the page is left. createPage builds the composite. init then creates a SuperModel from
 * the wizard's edition and subcup, opens the sidebar shell and shows the holder. run, also reached
 * through leave, writes the model back. Calls must come in that order, because init uses the
 * composite and run uses the model.
 */
package renterio.wizard.schedule.settings;

import common.ProgressAdapter;
import common.Runnable1;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.SyncRunnable;
import renterio.settings.SettingsComposite;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.edition.EditionTeamDependencySettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarShell;
import renterio.wizard.IWizardPage;
import renterio.wizard.schedule.ScheduleWizard;

public class TeamRelationPage implements IWizardPage {

	private ScheduleWizard wizard;
	
	private SuperModel supermodel;
	private SettingsComposite sc;
	
	public TeamRelationPage(ScheduleWizard wizard) {
		super();
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		
		sc = body.createControl(SettingsComposite.class, SWT.NONE, true);
		
		return body;
	}

	@Override
	public boolean run() {
		
		// Both checks must pass. Otherwise nothing is written, the sidebar shell stays open and
		// false is returned.
		if (supermodel.canManifest() && !sc.getSidebarShell().hasLockedManagers()) {
			sc.leave();
			supermodel.manifest(new ProgressAdapter());
			
			//Close the sidebar shell synchronously
			new SyncRunnable<Object>() {
				@Override
				public Object run() {
					sc.getSidebarShell().dispose();
					return null;
				}
			}.start();
			
			return true;
		}
		return false;
		
	}

	@Override
	public void init() {
		
		// Replaces any model from an earlier init call, and run saves whichever model was set
		// last.
		supermodel = new SuperModel(wizard.edition, wizard.subcup);
		
		sc.setSize(500,500);
		
		sc.createSidebarShell(supermodel, sc.getShell(), null, new Runnable1<SidebarShell>() {
			@Override
			public void run(SidebarShell arg) {
			}
		});
		
		sc.show(supermodel, new SettingsHolder[] {
				new EditionTeamDependencySettingsHolder(supermodel)
		});
		
		sc.layout();
		
	}

	@Override
	public boolean leave() {
		// Leaving the page is a save attempt, and the result is true only when the save went
		// ahead.
		return run();
	}
	
	public void refresh() {
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
