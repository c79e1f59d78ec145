/*
 * Builds a page with a category list beside a settings viewer, where the list selection decides
 * whose settings the viewer shows. The category field links the two: the selection listener sets
 * it, and the settings content provider reads it to choose between general and per-category
 * settings. In original mode the list starts with a common-settings entry and covers all of the
 * wizard's categories. Otherwise it shows only the categories passed in. createPage must run
 * before init, because init feeds inputs into the widgets that createPage builds.
 */
package renterio.wizard.beginlot.categories;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.SettingsViewer;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.beginlot.BeginLotWizard;

public class CategoryPage implements IWizardPage {
	
	/**
	 * The selection listener matches this entry by identity (==), so getFirst must hand out this
	 * exact instance.
	 */
	private static final String COMMON_SETTINGS = common.T.T("(Gemensamma inställningar)");
	private BeginLotWizard wizard;
	private ListViewer categoryViewer;
	private SettingsViewer scs;
	private CLabel header;
	private List<LocalCategory> categories;
	/**
	 * True for the constructor without a list. It picks the texts and decides whether the
	 * common-settings entry is listed.
	 */
	private boolean original;
	/**
	 * The category whose settings are shown. Null means the general settings.
	 */
	private Category category;
	private TipControl description;
	
	public CategoryPage(BeginLotWizard wizard) {
		this.wizard = wizard;
		categories = wizard.getCategories();
		original = true;
	}
	
	/**
	 * Used for categories that need settings of their own. The list is shown as given.
	 */
	public CategoryPage(BeginLotWizard wizard, List<LocalCategory> categories) {
		this.wizard = wizard;
		this.categories = categories;
		original = false;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, 0);
		header = body.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(header);
		RowGrid rg = body.createControl(RowGrid.class, 0, true);
		ColumnGrid c = rg.createControl(ColumnGrid.class, 0, false, 250);
		description = c.createControl(TipControl.class, SWT.BORDER, false);
		if(original)
			description.setText(common.T.T("Här ställer du inte inställningar för dina klasser. Börja med att ställa in de inställningar som klasserna har gemensamt och fortsätt sen med specialinställningar för de klasser som behöver det.\n "));
		else
			description.setText(common.T.T("Vissa utav klasserna i den nya utgåvan fanns inte med i den tidigare utgåvan som alla inställningarna hämtas från. Se till så att inställningarna stämmer också för dessa genom att ändra dem här."));
		ColumnGrid cg = c.createControl(ColumnGrid.class, 0, true);
		cg.removeSpacing();
		if(original)
			cg.createControl(Label.class, SWT.CENTER, false).setText(common.T.T("Klasser:"));
		else
			cg.createControl(Label.class, SWT.CENTER, false).setText(common.T.T("Nya klasser:"));
		categoryViewer = cg.createViewer(ListViewer.class, SWT.BORDER | SWT.V_SCROLL, true, 250);
		// Wraps the list provider so the entries from getFirst come before the categories: one
		// common-settings entry in original mode, none otherwise.
		categoryViewer.setContentProvider(new ExtraItemProvider(new ListContentProvider()) {
			
			@Override
			public Object[] getFirst() {
				return original ? new Object[] {COMMON_SETTINGS} : new Object[0];
			}
			
		});
		categoryViewer.setLabelProvider(new NameableLabelProvider(common.T.T("Inställningar för ")+" <'name'>", categoryViewer));
		categoryViewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			
			@Override
			public void selectionChanged(Object object) {
				// Picking the common entry sets category to null, which makes the settings
				// provider return general settings.
				if(object == COMMON_SETTINGS)
					selectCategory(null);
				else
					selectCategory((Category)object);
			}
			
		});
		scs = rg.createViewer(SettingsViewer.class, SWT.V_SCROLL, true);
		scs.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
			
			@Override
			public void dispose() {}
			
			// Returns exactly one element per settings key: the general setting while no category
			// is selected, otherwise that category's own setting from the wizard.
			@Override
			public Object[] getElements(Object key) {
				if(category == null)
					return new Object[] {wizard.getGeneralSetting((RuleTemplate.Settings) key)};
				else
					return new Object[] {wizard.getSetting(category, (RuleTemplate.Settings)key)};
			}
			
		});
		// The settings listed after the edition and subcup are the only ones this page offers.
		scs.show(wizard.getEdition(),
				wizard.getSubcup(),
				RuleTemplate.Settings.matchLength,
				RuleTemplate.Settings.pauseLength,
				RuleTemplate.Settings.arenaSize,
				RuleTemplate.Settings.bronzeMatch,
				RuleTemplate.Settings.roundCount,
				RuleTemplate.Settings.vscount,
				RuleTemplate.Settings.capabilities,
				RuleTemplate.Settings.arenaSurface);
		return body;
	}
	
	/**
	 * Stores the choice before refreshing, so that scs.refresh asks getElements again and gets the
	 * new category's settings.
	 */
	public void selectCategory(Category category) {
		this.category = category;
		refresh();
		scs.refresh();
	}

	@Override
	public boolean run() {
		return true;
	}

	@Override
	public void init() {
		// Relies on createPage having run, since categoryViewer, scs and header are created there.
		categoryViewer.setInput(categories);
		categoryViewer.refresh();
		scs.setInput(wizard.getSubcup());
		if(original)
			header.setText(common.T.T("Inställningar för X:s klasser", wizard.getSubcup().getName().format("<'name'>")));
		else
			header.setText(common.T.T("Nya klasser i X", wizard.getSubcup().getName().format("<'name'>")));
		ViewerHandler.select(categoryViewer);
	}

	@Override
	public boolean leave() {
		return true;
	}

	public void refresh() {
		categoryViewer.refresh();
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}
	
}
