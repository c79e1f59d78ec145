/*
 * Lets the user pick one of four arena pictures to say how many parts the first field of a
 * location is split into, and stores that as the wizard's arena count. createControl must run
 * before init and save, since both use the viewer it builds. init turns the stored count into a
 * picture index, and save turns the selected index back into a count when the page is left or run.
 */
package renterio.wizard.location.settings;

import common.T;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.ImageChooserViewer;
import renterio.providers.content.ArrayContentProvider;
import renterio.util.GUI;
import renterio.wizard.WizardPage;
import renterio.wizard.location.CreateLocationWizard;

public class CountPage extends WizardPage{
	
	private CreateLocationWizard wizard;
	private ImageChooserViewer viewer;
	
	public CountPage(CreateLocationWizard wizard) {
		super();
		
		this.wizard=wizard;
	}

	@Override
	public Control createControl(Group g) {

		ColumnGrid grid=g.createBody(ColumnGrid.class,0);
				
		viewer=grid.createViewer(ImageChooserViewer.class,SWT.BORDER,false);		
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ILabelProvider() {

			@Override
			public Image getImage(Object object) {
				// Each element is an image path, so the same string gives both the picture and the
				// label text.
				return GUI.loadImage(object.toString(),false);
			}

			@Override
			public String getText(Object object) {
				return object.toString();
			}

			@Override
			public void addListener(ILabelProviderListener arg0) {
				
			}

			@Override
			public void dispose() {
				
			}

			@Override
			public boolean isLabelProperty(Object arg0, String arg1) {
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener arg0) {
				
			}

		});
				
		GUI.highlight(viewer.getControl());
		// These four paths are the viewer's elements, and their order fixes which count save
		// derives from each index.
		viewer.setInput(new Object[]{"images/arena_1.png","images/arena_2.png","images/arena_3.png","images/arena_4.png"});
		viewer.refresh();
		
		return grid;
	}

	@Override
	public String getLabel() {
		return T.T("Är planen uppdelad?");
	}

	@Override
	public String getTipText() {
		return T.T("Här kan du välja om den första planen i spelplatsen är uppdelad i flera mindreplaner. T.ex. har många hallar både en stor handbollsplan över hela hallen och flera mindre volleybollplaner.\n " +
				"\n" +
				"Om din spelplats innehåller flera enskilda planer kan du lägga till dessa senare. Om du har en spelplats med tre planer som inte hör ihop på ovanstående sätt är det alltså bara den första planen du skapar nu.");
	}

	@Override
	public void init() {
		
		// Maps a count back to a picture index: a count of 4 selects index 3, while a count of 0
		// or 1 both select index 0.
		int i=wizard.getArenaCount();
		viewer.setSelection(i>0 ? i-1 : i);
		
	}

	@Override
	public boolean leave() {
		return save();
	}

	@Override
	public boolean run() {
		return save();
	}
	
	public boolean save(){
		
		int i=viewer.getSelectionIndex();

		// Index 0 stores a count of 0 and any other index stores index plus one, so index 1 stores
		// 2 and index 3 stores 4.
		wizard.setArenaCount(i>0 ? i+1 : i);
		
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	

}
