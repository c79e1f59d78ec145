/*
 * Lets the user choose which location implementation class the create-location wizard should
 * build. createControl fills a checkable image chooser with five classes, and each class gets its
 * image and text from a chain of class comparisons. init then preselects the class already stored
 * in the wizard, or calls ViewerHandler.select when none is stored. run writes the chosen class
 * back into the wizard, which is the only state the page shares.
 */
package renterio.wizard.location.type;

import common.T;

import modules.common.impl.LocationImpl;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.ImageChooserViewer;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.wizard.WizardPage;
import renterio.wizard.location.CreateLocationWizard;

public class TypePage extends WizardPage {
	
	
	/**
	 * Built in createControl, so init and run must not be called before the control exists.
	 */
	private ImageChooserViewer viewer;
	private CreateLocationWizard wizard;
	
	
	public TypePage(CreateLocationWizard wizard) {
		this.wizard = wizard;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public Control createControl(Group g) {
		ColumnGrid grid = g.createBody(ColumnGrid.class, 0);
		viewer = grid.createViewer(ImageChooserViewer.class, SWT.BORDER | SWT.CHECK, true);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public Image getImage(Object object) {
				// The check compares Class objects, so only these exact four classes get their own
				// image. LocationImpl.class, the last input, matches no branch and gets
				// location_other.png, like any other object.
				if(object.equals(LodgingImpl.class)) {
					return GUI.loadImage("images/location_lodging.png", false);
				} else if(object.equals(ArenaImpl.class)) {
					return GUI.loadImage("images/location_arena.png", false);
				} else if(object.equals(RestaurantImpl.class)) {
					return GUI.loadImage("images/location_food.png", false);
				} else if(object.equals(TravelCenterImpl.class)) {
					return GUI.loadImage("images/location_travelcenter.png", false);
				} else {
					return GUI.loadImage("images/location_other.png", false);
				}
			}
			
			@Override
			public String getText(Object object) {
				// Uses the same order of class tests as getImage, so each input's text and image
				// stay paired.
				if(object.equals(LodgingImpl.class)) {
					return T.T("Boende");
				} else if(object.equals(ArenaImpl.class)) {
					return T.T("Spelplats");
				} else if(object.equals(RestaurantImpl.class)) {
					return T.T("Matplats");
				} else if(object.equals(TravelCenterImpl.class)) {
					return T.T("Resecenter");
				} else {
					return T.T("Annan plats");
				}
			}
		});
		// The order of this array is the order of the choices, with the general LocationImpl class
		// last as the catch-all.
		viewer.setInput(new Object[] { 
				LodgingImpl.class, 
				ArenaImpl.class,
				RestaurantImpl.class,
				TravelCenterImpl.class,
				LocationImpl.class
		});
		viewer.refresh();
		GUI.highlight(viewer.getControl());
		return grid;
	}

	
	@Override
	public String getLabel() {
		return T.T("Platstyp");
	}

	@Override
	public String getTipText() { return null; }

	@SuppressWarnings("unchecked")
	@Override
	public void init() {
		// A null class means nothing has been chosen yet, so the selection is left to
		// ViewerHandler; otherwise the earlier choice is shown again.
		if(wizard.getLocationClass() == null)
			ViewerHandler.select(viewer);
		else 
			viewer.setSelection( new StructuredSelection(wizard.getLocationClass()) );
	}

	@Override
	public boolean leave() { return false; }

	@SuppressWarnings("unchecked")
	@Override
	public boolean run() {
		// The cast is unchecked because of generic erasure, so it is not verified when this line
		// runs.
		Class<? extends LocationImpl> clazz = (Class<? extends LocationImpl>) GUI.getSelection(viewer);
		wizard.setLocationClass(clazz);
		return true;
	}
	
	@Override
	public boolean isHidden() { return false; }

}
