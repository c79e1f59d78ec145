/*
 * Simple category settings page. A header row with a link to the advanced page sits above a
 * SettingsComposite with three simplified holders for match length, rest and field. createPage
 * must run before init, which creates a SuperModel from the wizard's edition and subcup, opens the
 * sidebar shell, shows the holders and adds a filter. run, also reached through leave, writes the
 * model back and closes the sidebar shell. The link handler saves through leave first, then has
 * CategoryChapter swap in CategoryPage and sets the wizard's mode to advanced.
 */
package renterio.wizard.schedule.settings;

import common.ProgressAdapter;
import common.Runnable1;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SyncRunnable;
import renterio.settings.SettingsComposite;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.rules.simpleschedule.SimpleFieldSettingsHolder;
import renterio.settings.dialog.holders.rules.simpleschedule.SimpleMatchLengthSettingsHolder;
import renterio.settings.dialog.holders.rules.simpleschedule.SimpleRestSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.sidebar.SidebarShell;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.schedule.ScheduleWizard;

public class SimpleCategoryPage implements IWizardPage {

	private ScheduleWizard wizard;
	
	private SuperModel supermodel;
	private SettingsComposite sc;
	
	private CategoryChapter chapter;
	
	public SimpleCategoryPage(ScheduleWizard wizard, CategoryChapter chapter) {
		super();
		this.wizard = wizard;
		this.chapter = chapter;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		
		
		/*
		 * Add advanced mode and toggler
		 */
		RowGrid rg = body.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		rg.createControl(CLabel.class, SWT.NONE, true, 200);
		// An empty label is created before the heading label in the same row, matching the header
		// on CategoryPage.
		CLabel l = rg.createControl(CLabel.class, SWT.NONE, false);
		GUI.setLarge(l);
		l.setText(common.T.T("Simple settings"));
		
		Hyperlink hl = rg.createControl(Hyperlink.class, SWT.NONE, true, 200);
		GUI.makeLinky(hl);
		hl.setText(common.T.T("Show advanced settings"));
		((GridData) hl.getLayoutData()).verticalIndent = 6;
		
		hl.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Saves the current edits first. If nothing was saved, the page stays as it is.
				if (!leave()) {
					return;
				}
				// Replaces this page with the advanced page and shows it, then stores the same
				// mode on the wizard so both agree.
				chapter.showAdvanced(true, true);
				wizard.setAdvanced(true);
			}
		});
		
		
		
		// Created after the header row, so the settings follow the toggler in the body.
		sc = body.createControl(SettingsComposite.class, SWT.NONE, true);
		
		return body;
	}

	@Override
	public boolean run() {
		
		// Saves only when the model can manifest and the sidebar shell has no locked managers.
		// Otherwise it returns false and the shell stays open.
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
				new SimpleMatchLengthSettingsHolder(supermodel),
				new SimpleRestSettingsHolder(supermodel),
				new SimpleFieldSettingsHolder(supermodel),
		});
		
		sc.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof RuleTemplateModel.RuleTemplateTemplate) {
					// Same filter as CategoryPage: only rule template templates whose category has
					// AutoSchedule true pass, and every other element is rejected.
					return ((RuleTemplateModel.RuleTemplateTemplate) element).parentTemplate.category.getSetting("AutoSchedule").isTrue(true);
				}
				return false;
			}
		});
		
		sc.layout();
		
	}

	@Override
	public boolean leave() {
		// The link handler depends on this result: it switches pages only when run returned true.
		return run();
	}
	
	public void refresh() {
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
