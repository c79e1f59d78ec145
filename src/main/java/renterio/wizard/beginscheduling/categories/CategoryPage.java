/*
 * Shows a page with a list of classes on the left and a SettingsViewer on the right. Selecting a
 * list entry sets the category field and refreshes the viewer. The viewer's content provider then
 * reads each setting from that class, or from the wizard's general settings when category is null.
 * createPage must run before init, because init fills the widgets that createPage builds.
 */
package renterio.wizard.beginscheduling.categories;

import common.T;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.RuleTemplate.Settings;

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
import renterio.wizard.beginscheduling.BeginSchedulingWizard;

/**
 * Sida där man ställer in inställningar för klasserna
 *
 */
public class CategoryPage implements IWizardPage {

	/**
	 * This entry is compared by identity in the selection listener, so the viewer must be given
	 * this exact instance.
	 */
	private final static String COMMON_SETTINGS = T.T("(Gemensamma inställningar)");
	private BeginSchedulingWizard wizard;

	private ListViewer categoryViewer;
	private SettingsViewer scs;
	private CLabel header;

	private List<Category> categories;
	/**
	 * When true, the page edits all of the wizard's classes plus the common settings. When false,
	 * it edits only the classes passed in, which have no counterpart in the old edition.
	 */
	private boolean original;
	/**
	 * A null value means the common settings are being edited.
	 */
	private Category category;
	private TipControl description;

	public CategoryPage(BeginSchedulingWizard wizard) { 
		this.wizard = wizard;
		this.categories = wizard.getCategories();
		this.original = true;
	}
	
	public CategoryPage(BeginSchedulingWizard wizard, List<Category> categories) { 
		this.wizard = wizard;
		this.categories = categories;
		this.original = false;
	}
	
	@Override
	public Control createPage(Composite parent) {
		
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		header = body.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(header);

		RowGrid rg = body.createControl(RowGrid.class, SWT.NONE, true);

		ColumnGrid c = rg.createControl(ColumnGrid.class, SWT.NONE, false, 250);
		
		description = c.createControl(TipControl.class, SWT.BORDER, false);
		if(original)
			description.setText(T.T(
					"Här ställer du inte inställningar för dina klasser. Börja med att ställa in de inställningar som klasserna har gemensamt " +
					"och fortsätt sen med specialinställningar för de klasser som behöver det.\n "));
		else
			description.setText(T.T(
					"Vissa utav klasserna i den nya utgåvan fanns inte med i den tidigare utgåvan som alla inställningarna hämtas från. " +
					"Se till så att inställningarna stämmer också för dessa genom att ändra dem här."));
		
		ColumnGrid cg = c.createControl(ColumnGrid.class, SWT.NONE, true);
		cg.removeSpacing();
		if(original)
			cg.createControl(Label.class, SWT.CENTER, false).setText(T.T("Klasser:"));
		else
			cg.createControl(Label.class, SWT.CENTER, false).setText(T.T("Nya klasser:"));
		
		categoryViewer = cg.createViewer(ListViewer.class, SWT.V_SCROLL | SWT.BORDER, true, 250);
		
		// Only the original page offers the common-settings entry. On the other page the first
		// class is selected, so category is never null there.
		categoryViewer.setContentProvider(new ExtraItemProvider(new ListContentProvider()) { 
			@Override
			public Object[] getFirst() {
				if(original)
					return new Object[] { COMMON_SETTINGS };
				else
					return new Object[0];
			}
		});
		categoryViewer.setLabelProvider(new NameableLabelProvider(T.T("Inställningar för  ") + "<'name'>", categoryViewer));
		categoryViewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			
			@Override
			public void selectionChanged(Object object) {
				// A reference comparison is enough here because COMMON_SETTINGS is the only String
				// the viewer ever holds.
				if(object == COMMON_SETTINGS) { 
					selectCategory(null);
				} 
				else { 
					selectCategory((Category) object);
				}
			}
		});
		
		scs = rg.createViewer(SettingsViewer.class, SWT.V_SCROLL, true);
		scs.setContentProvider(new IStructuredContentProvider() { 

			// Each settings key is mapped to exactly one Setting object, either the class's own
			// setting or the shared one, depending on the current selection.
			public Object[] getElements(Object key) {
				if(CategoryPage.this.category == null) { 
					return new Object[] { wizard.getGeneralSetting((Settings) key) };
				}
				else { 
					return new Object[] { wizard.getSetting(category, (Settings) key) };
				}
			}
			public void dispose() { }

			public void inputChanged(Viewer arg0, Object arg1, Object arg2) { }
		});
		// These keys are the rows shown in the settings viewer, in this order. To show another
		// per-class setting, add its key here.
		scs.show(wizard.getEdition(), wizard.getSubcup(), 
				Settings.matchLength, Settings.pauseLength, Settings.arenaSize, Settings.bronzeMatch,
				Settings.roundCount, Settings.vscount, Settings.capabilities, Settings.arenaSurface);
		
		return body;
	}
	
	/**
	 * The list is refreshed so that its labels update, and the settings viewer is refreshed so
	 * that getElements is asked again for the new category.
	 */
	public void selectCategory(Category category) { 
		this.category = category;
		refresh();
		scs.refresh();
	}

	public boolean run() {
		return true;
	}

	public void init() { 
		// The list input is set here rather than in createPage, so each visit to the page shows
		// the current categories.
		categoryViewer.setInput(categories);
		categoryViewer.refresh();
		
		scs.setInput(wizard.getSubcup());
		if(original)
			header.setText(T.T("Inställningar för X:s klasser", wizard.getSubcup().getName().format("<'name'>")));
		else
			header.setText(T.T("Nya klasser i X", wizard.getSubcup().getName().format("<'name'>")));
		
		// An entry is selected at once, which fires the listener so that the settings viewer is
		// filled before the user clicks.
		ViewerHandler.select(categoryViewer);
	}

	public boolean leave() {
		return true;
	}

	public void refresh() {
		categoryViewer.refresh();
	}

	public boolean isHidden() {
		return false;
	}
	
}
