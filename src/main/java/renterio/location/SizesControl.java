/*
 * Lets the user manage the arenas under one location and how many sub-arenas each has in the
 * current edition. A checkbox list shows every arena of the location, and a check mark means the
 * arena is used in the edition. Selecting an arena loads its name into an editable label and its
 * sub-arena count into an image chooser; editing either writes back to that arena.
 * setSelectionHandler must be called before setLocation, because create() builds the viewers that
 * setLocation fills and the handler supplies the cup and edition every listener reads.
 */
package renterio.location;

import common.T;
import common.Tuple;
import common.Util;

import db.TransAction;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.cup.impl.EditionLocationWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.PlasticSurface;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.EditLabel;
import renterio.ImageChooserViewer;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.dialog.MessageDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

public class SizesControl extends RowGrid implements LocationHolder {
	
	private Button add;
	private CheckboxTableViewer fieldViewer;
	private ImageChooserViewer viewer;
	
	private SelectionHandler sh;
	/**
	 * Arena last reported by the field viewer's selection listener; the name and size listeners
	 * read it and assume it is set.
	 */
	private Arena selectedField;
	private Arena selectedSubField;
	private Location location;
	private LocationSettings settings;
	private EditLabel nameControl;

	public SizesControl(Composite parent, int type) {
		super(parent, type);
		
	}
	
	/**
	 * Builds the arena list first, then a column holding the name editor and the sub-arena image
	 * chooser; the same GridData object is shared by both the column and the chooser.
	 */
	private void create() {
		Tuple<CheckboxTableViewer, Button> tuple = createFieldViewer();
		fieldViewer = tuple.getFirst();
		add = tuple.getSecond();
		
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.widthHint = 600;
		data.horizontalAlignment = GridData.CENTER;
		data.verticalAlignment = SWT.BEGINNING;
		
		ColumnGrid cg = createControl(ColumnGrid.class, 0, false, 300);
		cg.removeMargins();
		cg.setLayoutData(data);
		
		InputGrid ig = cg.createControl(InputGrid.class, 0, false);
		nameControl = ig.createInputControl(T.T("Namn på planen:"), EditLabel.class, 0);
		nameControl.addSaveSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Renders the stored name with the same pattern the list's label provider uses, so
				// the comparison below is against the text the user saw.
				String format = sh.getCup().getFormats()
								  .format("<*'arena_simple'*>");
				String oldName = selectedField.getName().format(format);
				
				// An unchanged name returns early, so no rename or list refresh happens just
				// because the label was saved.
				if(Util.equals(nameControl.getText(), oldName))
					return;
				
				selectedField.setName(nameControl.getText());
				
				// Update the viewer
				fieldViewer.refresh();
				// Reselecting after the refresh fires the selection listener again, which reloads
				// the name control and size chooser for the same arena.
				fieldViewer.setSelection(new StructuredSelection(selectedField));
			}
		});
		
		viewer = cg.createViewer(ImageChooserViewer.class, 0, true);
		viewer.getControl().setLayoutData(data);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ILabelProvider() {

			public void addListener(ILabelProviderListener arg0) {}
			public void dispose() {}
			public boolean isLabelProperty(Object arg0, String arg1) {return false;}
			public void removeListener(ILabelProviderListener arg0) {}

			public Image getImage(Object object) {
				return GUI.loadImage(object.toString(), false);
			}

			public String getText(Object object) {
				return object.toString();
			}
			
		});
		viewer.setMargins(0);
		
		// Eight fixed images; the chosen position, not the path, is what the size listener
		// converts into a sub-arena count.
		viewer.setInput(new Object[] {"images/arena_1.png", "images/arena_2.png", "images/arena_3.png",
				"images/arena_4.png", "images/arena_5.png", "images/arena_6.png", "images/arena_7.png", "images/arena_8.png"});
		viewer.refresh();
		
		viewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {

			@Override
			public void selectionChanged(Object object) {
				// Maps image position to sub-arena count: position 0 gives 0, position 1 gives 2,
				// position 2 gives 3, so a count of exactly 1 is never requested here.
				int index = viewer.getSelectionIndex();
				if(index > 0)
					index++;
				
				// When the selection listener below sets the chooser from an arena's current
				// count, the mapped index equals that count and nothing is written.
				if(index == selectedField.getChildren(sh.getEdition()).size())
					// Do nothing if we get an update event from
					// code and not from the user
					return;
				
				EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
				elw.setSubArenaCount(selectedField, index, sh.getEdition());
			}
		});
	}
	
	/**
	 * Builds the arena list with its remove and add buttons and wires the selection and check
	 * listeners; returns the viewer and the add button.
	 */
	private Tuple<CheckboxTableViewer, Button> createFieldViewer() {
		ColumnGrid cg = createControl(ColumnGrid.class, 0, false, 150);
		cg.removeMargins();
		
		fieldViewer = cg.createViewer(CheckboxTableViewer.class,
									  SWT.BORDER,
									  true);
		fieldViewer.setLabelProvider(new NameableLabelProvider("<*'arena_simple'*>  <'quality'>", fieldViewer, sh));
						  
		fieldViewer.setContentProvider(new ListContentProvider());
		ViewerMenuManager vmm = new ViewerMenuManager(sh);
		fieldViewer.getControl().setMenu(vmm.createContextMenu(fieldViewer));
		
		
		final Button remove = cg.createControl(Button.class, 0, false);
		remove.setText(T.T("Ta bort"));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selectedField == null)
					return;
				// Arenas reported as in use are kept and the user is told why.
				if (selectedField.isInUse()) {
					
					MessageDialog.openMessage(T.T("Schemalagda matcher"), 
							T.T("Det finns schemalagda matcher på denna plan antingen detta eller tidigare år." +
									" Därför kan du inte ta bort den."));
					return;
					
				}
				selectedField.remove();

				// The list input is every arena of the location, not only those in the edition, so
				// a removed arena disappears while unchecked ones remain.
				fieldViewer.setInput(location.getChildren(ArenaImpl.class));
				fieldViewer.refresh();
				
				ViewerHandler.select(fieldViewer);
			}
		});
		
		final Button add = cg.createControl(Button.class, 0, false);
		add.setText(T.T("Lägg till plan"));
		add.addSelectionListener(new TransAction(sh) {
			@Override
			public boolean fire() {
				// A new arena copies surface and supported sizes from the first arena of the
				// current edition; if the edition has none yet it gets a plastic surface.
				Arena a = EntityFactory.construct(ArenaImpl.class, sh.getCup());
				a.getOpeningHours().init(sh.getEdition());

				location.appendChild(a);

				List<ArenaImpl> arenas = location.getChildren(ArenaImpl.class, sh.getEdition());
				if(!arenas.isEmpty()) {
					Arena original = arenas.get(0);

					a.setSurface(original.getSurface());
					for(Size s : original.getSupportedSizes())
						a.addSupportedSize(s);
				} else {
					a.setSurface(Surface.SQLByClass.getEntity(PlasticSurface.class));
				}
				
				EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
				// The new arena is added to the edition at once, which is why it is shown checked
				// below.
				elw.useLocation(a);
				
				fieldViewer.setInput(location.getChildren(ArenaImpl.class));
				fieldViewer.refresh();
				
				fieldViewer.setChecked(a, true);
				fieldViewer.setSelection(new StructuredSelection(a));
				
				return true;
			}
		}.getSelectionAction());
		
		
		fieldViewer.addSelectionChangedListener(new SelectionChangedListener<Arena>() {

			@Override
			public void selectionChanged(Arena object) {
				if (object == null)
					return;
				
				EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
				selectedField = object;
				
				// Update the name control
				String format = sh.getCup().getFormats()
								  .format("<*'arena_simple'*>");
				// Uses the same format as the rename listener so that listener's equality check
				// sees this text as unchanged.
				nameControl.setText(selectedField.getName().format(format));
				
				// Update the size viewer
				if (!elw.hasLocation(selectedField)) {
					viewer.setEnabled(false);
				} else {
					viewer.setEnabled(true);
					
					if (!object.equals(GUI.getSelection(fieldViewer))) {
						fieldViewer.setSelection(new StructuredSelection(object));
					}

					// Inverse of the chooser mapping: 0 children selects image 0, 2 selects image
					// 1, 3 selects image 2; 1 child also lands on image 0.
					int count = selectedField.getChildren(sh.getEdition()).size();
					if(count > 0)
						count--;
					
					viewer.setSelection(count);
				}
			}
		});
		
		fieldViewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Arena a = (Arena) event.getElement();

				// Locations that are in use can't change their check state
				if (a.isInUse()) {
					return;
				}

				EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
				if (event.getChecked()) {
					if (!elw.hasLocation(a)) {
						elw.useLocation(a);
						
						// Checking an arena also adds all of its children to the edition;
						// unchecking below removes only the arena itself.
						for(Location child : a.getChildren()) {
							elw.useLocation(child);
						}
						
						// Resetting the current selection refires the selection listener so the
						// size chooser is enabled or disabled to match the new state.
						fieldViewer.setSelection(fieldViewer.getSelection());
						fieldViewer.setChecked(a, true);
					}
				} else {
					
					if (elw.hasLocation(a)) {
						elw.unuseLocation(a);
						
						fieldViewer.setSelection(fieldViewer.getSelection());
						fieldViewer.setChecked(a, false);
					}
				}
			}
		});
		
		return Tuple.create(fieldViewer, add);
	}
	
	
	

	@Override
	public void setLocation(Location location) {
		this.location = location;

		// Input lists all arenas of the location, while the checked elements are only those
		// belonging to the current edition.
		fieldViewer.setInput(location.getChildren(ArenaImpl.class));
		ViewerHandler.select(fieldViewer);
		fieldViewer.setCheckedElements(location.getChildren(ArenaImpl.class, sh.getEdition())
											   .toArray());
	}

	/**
	 * Must precede setLocation: it stores the handler the listeners need and then builds the whole
	 * control.
	 */
	public void setSelectionHandler(SelectionHandler sh, LocationSettings settings) {
		this.sh = sh;
		this.settings = settings;
		
		create();
	}
}
