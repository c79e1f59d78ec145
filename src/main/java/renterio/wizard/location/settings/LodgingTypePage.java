package renterio.wizard.location.settings;

import common.T;

import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.ImageChooserViewer;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.wizard.WizardPage;
import renterio.wizard.location.CreateLocationWizard;

/**
 * Lets the user choose one lodging type. The choice reaches the wizard only in run.
 */
public class LodgingTypePage extends WizardPage {

	private ImageChooserViewer viewer;

	private CreateLocationWizard wizard;
	
	public LodgingTypePage(CreateLocationWizard wizard){
		this.wizard=wizard;
	}
	
	@Override
	public Control createControl(Group g) {
		
		ColumnGrid grid=g.createBody(ColumnGrid.class,0);
		viewer=grid.createViewer(ImageChooserViewer.class,SWT.BORDER|SWT.CHECK,true);
		// Rows come from the LodgingTypeImpl.SQLAll query given to the provider. The input set
		// below is a bare Object.
		viewer.setContentProvider(new EntityProvider<LodgingType>(LodgingType.class,LodgingTypeImpl.SQLAll));
		viewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public Image getImage(Object object) {
				// Every lodging type shows the same icon.
				return GUI.loadImage("images/location_lodging.png",false);
			}
			@Override
			public String getText(Object object) {
				// Elements are assumed to be LodgingType, matching the provider's entity class.
				return ((LodgingType)object).getName().get("name");
			}
		});
		viewer.setInput(new Object());
		viewer.refresh();
		GUI.highlight(viewer.getControl());
		
		return grid;
	}

	@Override
	public String getLabel() {
		return T.T("Boendetyp");
	}

	@Override
	public String getTipText() {
		return "";
	}

	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public void init() {
		
		// With no earlier choice the viewer gets a default selection. Otherwise the stored type is
		// selected again.
		if (wizard.getLodgingType()==null) {
			ViewerHandler.select(viewer);	
		} else {
			viewer.setSelection(new StructuredSelection(wizard.getLodgingType()));			
		}
		
		
	}

	@Override
	public boolean leave() {
		// Unlike run, this stores nothing in the wizard.
		return true;
	}

	@Override
	public boolean run() {
		
		LodgingType type=(LodgingType)GUI.getSelection(viewer);
		
		wizard.setLodgingType(type);
		
		return true;
	}



}
