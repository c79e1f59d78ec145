/*
 * Wizard page that pairs a category list with a settings viewer for the results settings.
 * Selecting an entry sets the category field and refreshes the viewer. The viewer's content
 * provider then asks the wizard for the general Setting when no category is selected, and for the
 * category's own Setting otherwise. In original mode the list also offers a common-settings entry.
 * The other mode lists only the new categories passed in, with different texts. createPage must
 * run before init and selectCategory, since those use the viewers it builds.
 */
package renterio.wizard.beginresults.categories;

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
import renterio.wizard.beginresults.BeginResultsWizard;

public class CategoryPage implements IWizardPage {
	/**
	 * One shared instance; the selection listener tells this entry apart from categories by
	 * reference identity.
	 */
	private static final String COMMON_SETTINGS=T.T("(Gemensamma inställningar)");
	private BeginResultsWizard wizard;
	private ListViewer categoryViewer;
	private SettingsViewer scs;
	private CLabel header;
	private List<Category> categories;
	/**
	 * True when built from all of the wizard's categories, false when built from a given list of
	 * new categories.
	 */
	private boolean original;
	private Category category;
	private TipControl description;
	
	public CategoryPage(BeginResultsWizard wizard){
		this.wizard=wizard;
		categories=wizard.getCategories();
		original=true;
	}

	public CategoryPage(BeginResultsWizard wizard,List<Category> categories){
		this.wizard=wizard;
		this.categories=categories;
		original=false;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body=new ColumnGrid(parent,SWT.NONE);
		header=body.createControl(CLabel.class,SWT.CENTER,false);
		GUI.setLarge(header);
		
		RowGrid rg=body.createControl(RowGrid.class,SWT.NONE,true);
		ColumnGrid c=rg.createControl(ColumnGrid.class,SWT.NONE,false,200);
		description=c.createControl(TipControl.class,SWT.BORDER,false);
		if(original){
			description.setText(T.T("Här ställer du inte inställningar för dina klasser. "+
					"Börja med att ställa in de inställningar som klasserna har gemensamt "+
					"och fortsätt sen med specialinställningar för de klasser som behöver det.\n "));
		}else{
			description.setText(T.T("Vissa utav klasserna i den nya utgåvan fanns inte "+
					"med i den tidigare utgåvan som alla inställningarna hämtas från. "+
					"Se till så att inställningarna stämmer också för dessa genom att ändra dem här."));
		}
		ColumnGrid cg=c.createControl(ColumnGrid.class,SWT.NONE,true);
		cg.removeSpacing();
		if(original){
			cg.createControl(Label.class,SWT.CENTER,false).setText(T.T("Klasser:"));
		}else{
			cg.createControl(Label.class,SWT.CENTER,false).setText(T.T("Nya klasser:"));			
		}
		categoryViewer=cg.createViewer(ListViewer.class,SWT.V_SCROLL | SWT.BORDER,true,250);
		// Only original mode adds the common-settings entry through getFirst; the new-categories
		// page lists categories alone.
		categoryViewer.setContentProvider(new ExtraItemProvider(new ListContentProvider()){
			@Override
			public Object[] getFirst() {
				if(original){
					return new Object[]{COMMON_SETTINGS};
				}else{
					return new Object[0];
				}
			}
		});
		categoryViewer.setLabelProvider(new NameableLabelProvider(T.T("Inställningar för ")+"<'name'>",categoryViewer));
		categoryViewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			@Override
			public void selectionChanged(Object object) {
				// Compares by reference, which works because getFirst supplies this exact
				// constant.
				if(object==COMMON_SETTINGS){
					selectCategory(null);
				}else{
					selectCategory((Category)object);
				}
			}			
		});

		scs=rg.createViewer(SettingsViewer.class,SWT.V_SCROLL,true);
		scs.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void inputChanged(Viewer viewer,Object oldInput,Object newInput) {
			}
			@Override
			public void dispose() {
			}
			@Override
			public Object[] getElements(Object key) {
				if(category==null){
					return new Object[]{wizard.getGeneralSetting((Settings)key)};
				}else{
					return new Object[]{wizard.getSetting(category,(Settings)key)};
				}
			}
		});
		scs.show(wizard.getEdition(),wizard.getSubcup(),
				Settings.getResultsSettings()
		); 
		return body;
	}

	/**
	 * A null category stands for the common settings; the settings viewer is refreshed so that
	 * getElements re-reads with the new category.
	 */
	public void selectCategory(Category category){
		this.category=category;
		refresh();
		scs.refresh();
	}
	
	@Override
	public boolean run() {
		return true;
	}

	@Override
	public void init() {
		// The list input is set before the header and selection, so the viewer holds the
		// categories when an entry is selected.
		categoryViewer.setInput(categories);
		categoryViewer.refresh();
		scs.setInput(wizard.getSubcup());
		if(original){
			header.setText(T.T("Inställningar för X:s klasser",wizard.getSubcup().getName().format("<'name'>")));
		}else{
			header.setText(T.T("Nya klasser i X",wizard.getSubcup().getName().format("<'name'>")));			
		}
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
