/*
 * Lets the user tick which field sizes exist at one location, identified by index, and shows the
 * result in a location viewer beside the list. Ticking or unticking a size updates the wizard's
 * supported sizes for that index and redraws the viewer, and clicking another location in the
 * viewer switches to that location's page of the settings chapter. createPage builds both viewers
 * and must run before init, which fills the location viewer from the wizard and checks the sizes
 * already stored.
 */
package renterio.wizard.location.settings;

import common.T;
import common.name.Name;
import common.name.composite.CompositeName;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.schedule.iface.Size;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.PlasticSurface;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.LocationViewer;
import renterio.RowGrid;
import renterio.async.ASyncRunnable;
import renterio.awt.CustomComponent;
import renterio.awt.SelectionListener;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.WizardChapter;
import renterio.wizard.location.CreateLocationWizard;

public class SizePage implements IWizardPage{
	
	private CreateLocationWizard wizard;
	
	/**
	 * Location number this page edits: 0 is the main location and 1 upward are sub-locations,
	 * matching the numbers the content provider in init hands out.
	 */
	private int index;
	
	public SizePage(CreateLocationWizard wizard,int index) {
		this.wizard=wizard;
		this.index=index;
	}
	
	private CheckboxTableViewer sizes;
	private LocationViewer viewer;
		
	/**
	 * Builds the heading name from the wizard's name under "name" and this page's index under
	 * "index".
	 */
	private Name getName(){
		CompositeName name=new CompositeName();
		name.add("name",wizard.getName());
		name.add("index",index);
		return name;
	}
	
	@Override
	public void init() {
		
		viewer.setInput(new LocationViewer.LocationViewerContentProvider<Integer>() {

			@Override
			public Integer getMainLocation() {
				return 0;
			}
			
			@Override
			public List<Size> getSizes(Integer object) {				
				return wizard.getSupportedSizes(object);
			}

			@Override
			public List<Integer> getSubLocations() {
				
				// Sub-locations exist only for a count above 1: a count of 3 gives 1, 2 and 3,
				// while 0 or 1 gives an empty list so only main location 0 is shown.
				int count=wizard.getArenaCount();
				
				if (count>1) {
					
					ArrayList<Integer> list=new ArrayList<>();
					for (int i=1;i<=count;i++) {
						list.add(i);
					}
					
					return list;
					
				}
				
				return new ArrayList<Integer>();
			}

			@Override
			public Surface getSurface() {
				// Every location is drawn with the plastic surface entity.
				return (Surface)PlasticSurface.SQLByClass.getEntity(PlasticSurface.class);
			}
			
		},index);
		
		// Restores the ticks from the wizard so returning to the page shows the earlier choices.
		sizes.setCheckedElements(wizard.getSupportedSizes(index).toArray());	
		
	}

	
	@Override
	public boolean leave() {
		return true;
	}

	
	@Override
	public boolean run() {
		return true;
	}
	
	private static final Query getSizes=new Query(SizePage.class,0,
			"SELECT * FROM public.entityView_capabilities WHERE feature = 'Size'\n"
	);

	@Override
	public Control createPage(Composite parent) {

		ColumnGrid main=new ColumnGrid(parent,0);		
		
		CLabel label=main.createControl(CLabel.class,SWT.CENTER,false);
		label.setText(T.T("Vilka planer finns i X?",getName().format("<'name'><key='index' pre=' '><key='index2' pre=' ' format='ALPHA'>")));
		GUI.setLarge(label);
		GUI.setBold(label);

		RowGrid grid=main.createControl(RowGrid.class,0,true);
			
		ColumnGrid cg=grid.createControl(ColumnGrid.class,0,false,250);
		
		TipControl tip=cg.createControl(TipControl.class,SWT.BORDER,false);
		tip.setText(T.T("Här kan du välja vilka planer som finns tillgängliga. En handbollmatch kommer t.ex senare bara att kunna schemaläggas på en handbollsplan. " +
				"Kryssa i kryssrutorna för att välja vilka planer som finns i arenan. Resultatet syns till höger\n "));

		sizes=cg.createViewer(CheckboxTableViewer.class,SWT.BORDER,true);
		// Rows are Size entities from the getSizes query, which selects capabilities whose feature
		// is 'Size'.
		sizes.setContentProvider(new EntityProvider<Size>(Size.class,getSizes));		
		sizes.setLabelProvider(new NameableLabelProvider("<'name'>",sizes));
		
		sizes.setInput(new Object());

		sizes.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Size s=(Size)event.getElement();
				
				if (event.getChecked()) {
					// The wizard is updated first so the refresh below draws the changed sizes.
					wizard.addSupportedSize(index,s);
				} else {
					wizard.removeSupportedSize(index,s);
				}
				
				viewer.refresh();
				
			}

		});			
		
		viewer=grid.createControl(LocationViewer.class,SWT.BORDER,true);
		viewer.addSelectionListener(new SelectionListener(){

			@Override
			public void select(final CustomComponent component,boolean selected) {
				LocationViewer.LocationComponent lc=(LocationViewer.LocationComponent)component;
				
				// another sub-location was clicked: switch to its page
				if (!lc.getObject().equals(new Integer(index))) {
					
					// The page switch runs inside an ASyncRunnable rather than directly in this
					// listener.
					new ASyncRunnable(){

						@Override
						public void run() {
							
							WizardChapter chapter=wizard.getChapter(SettingsChapter.class);
							
							// Page numbers are one ahead of location numbers, so clicking location
							// 2 shows page 3 of the settings chapter.
							wizard.showPage(chapter,chapter.getPage(((Integer)lc.getObject()).intValue()+1));

						}
						
					};
					
				}
				
			}
			
		});
	
		return main;
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}


	
}
