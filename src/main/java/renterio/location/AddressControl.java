/*
 * Edits a Location's phone setting, its parent area and its street address, next to a map that
 * marks the location once it has an address. The constructor only builds widgets, and
 * setSelectionHandler must come before setLocation, which reads the cup from the handler for the
 * area list, the default city and the address nation. Each setLocation call loads the map once,
 * fills the fields and rebuilds the search and save button listeners around the new location. It
 * then selects the combo entry that matches the current parent. Phone and area edits apply at
 * once, while street and city are written only by the two buttons.
 */
package renterio.location;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;
import db.TransAction;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LocationImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.dialog.ProgressDialog;
import renterio.gmaps.GMarker;
import renterio.gmaps.GoogleMap;
import renterio.location.dialog.CreateAreaDialog;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;

public class AddressControl extends RowGrid implements LocationHolder {
	
	/**
	 * Lists one cup's locations that carry a given capability feature, sorted by name; the %d
	 * takes the cup id and the %s the feature text, and the cached result is tied to the location
	 * taint.
	 */
	@Cached(Taints.location)
	private static final Query getAreas = new Query(AddressControl.class, 0, 
			"SELECT l.* FROM entityView_locations AS l, rel_locationCapabilities AS lf, capabilities AS c\n" +
			"	WHERE l.cupId = %d AND\n" +
			"		l.id = lf.locationId AND\n" +
			"		lf.capabilityId = c.id AND\n" +
			"		c.feature = '%s'\n " +
			"	ORDER BY l.name");
	
	/**
	 * The area listener compares these two marker entries by identity, so the combo must hold
	 * these exact instances, which the provider puts ahead of the queried areas.
	 */
	private static final String NO_AREA = T.T("(Inget område)");
	private static final String NEW_AREA = T.T("(Skapa nytt område...)");
	
	private ComboViewer area;
	private Text address;
	private Text city;
	
	private GoogleMap map;
	private Location location;
	private SelectionHandler sh;
	
	private Button saveButton;
	private Button searchButton;
	private Text phone;
	
	private LocationSettings settings;
	
	// saved for removal
	private SelectionListener searchListener;
	private SelectionListener saveListener;
	
	public AddressControl(Composite parent, int style) {
		super(parent, style);
		
		ColumnGrid column = createControl(ColumnGrid.class, 0, true);
		column.removeMargins();
		column.removeSpacing();
		
		ColumnGrid cg = column.createControl(ColumnGrid.class, 0, true);
		InputGrid ig = cg.createControl(InputGrid.class, 0, false);
		this.phone = ig.createInputControl(T.T("Telefonnr:"), Text.class, SWT.BORDER);
		this.phone.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				// Reads the field location, so setLocation must assign it before filling this
				// text; writing only on a real difference keeps that fill from storing the same
				// value back.
				Setting s = location.getSetting("phone");
				if(!s.get().equals(phone.getText())){
					s.set(phone.getText());
				}
			}
		});
		ig.createSpacing();
		this.area = ig.createInputViewer(T.T("Namn på område:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		this.area.getCombo().setVisibleItemCount(15);
		this.area.setLabelProvider(new NameableLabelProvider("<'name'>", area));
		this.area.setContentProvider(new ExtraItemProvider(new EntityProvider<Location>(Location.class, getAreas)) {
			public Object[] getFirst(){
				return new Object[]{NO_AREA, NEW_AREA};
			}
		});
		this.area.addSelectionChangedListener(new SelectionChangedListener<String>() {
			public void selectionChanged(String object) {
				if(object == null) return;
				// NO_AREA means the location hangs directly under Earth; it is re-parented only
				// when not already there, so reselecting the current state changes nothing.
				if(object == NO_AREA){
					if(location.getParent() == null || !location.getParent().equals(LocationImpl.getEarth())){
						LocationImpl.getEarth().appendChild(location);
					}
				}
				else if(object == NEW_AREA){
					// On OK the dialog's task runs to completion here and the location moves under
					// the new area; the combo is refreshed so the new area exists before it is
					// selected.
					CreateAreaDialog dialog = new CreateAreaDialog(sh);
					if(dialog.open() == Dialog.OK){
						dialog.getTask().run(new ProgressAdapter());
						Location area = dialog.getArea();
						area.appendChild(location);
						AddressControl.this.area.refresh();
						AddressControl.this.area.setSelection(new StructuredSelection(area));
					}
					else {
						// On cancel the selection is restored to match the current parent, so the
						// create entry never stays selected; the same three cases close
						// setLocation.
						if(location.getParent() == null){
							AddressControl.this.area.setSelection(new StructuredSelection());
						}
						else if(location.getParent().equals(LocationImpl.getEarth())){
							AddressControl.this.area.setSelection(new StructuredSelection(NO_AREA));
						}
						else {
							AddressControl.this.area.setSelection(new StructuredSelection(location.getParent()));							
						}
					}
				}
			}
		});
		this.area.addSelectionChangedListener(new SelectionChangedListener<Location>() {
			public void selectionChanged(Location object) {
				if(object == null) return;
				// This guard keeps a reselect of the current parent, as setLocation does, from
				// appending the location again.
				if(!object.equals(location.getParent())) {
					object.appendChild(location);
				}
			}
		});
		ig.createSpacing();
		this.address = ig.createInputControl(T.T("Gatuadress:"), Text.class, SWT.BORDER);
		this.city = ig.createInputControl(T.T("Stad:"), Text.class, SWT.BORDER);
		
		// mark edited fields until they are searched or saved
		this.address.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				address.setBackground(GUI.SWTColor(GUI.RGB_RED_DARK));
			}
		});
		this.city.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				city.setBackground(GUI.SWTColor(GUI.RGB_RED_DARK));
			}
		});
		
		RowGrid rg = ig.createInputControl("", RowGrid.class, 0);
		rg.removeMargins();
		rg.removeSpacing();
		this.searchButton = rg.createControl(Button.class, 0, true);
		this.searchButton.setText(T.T("Leta upp"));
		GUI.setImage(this.searchButton, "images/silk/map_magnify.png");

		this.saveButton = rg.createControl(Button.class, 0, true);
		this.saveButton.setText(T.T("Spara"));
		GUI.setImage(this.saveButton, "images/silk/disk.png");
		
		column = createControl(ColumnGrid.class, 0, false, 200);
		column.removeSpacing();
		column.removeMargins();
		this.map = column.createControl(GoogleMap.class, SWT.BORDER, false, 200);
		
		// add a dummy lower label to make column use all the available height
		column.createControl(Label.class, 0, true);
	}
	
	public void setLocation(Location location){
		if(location == null) return;
		// The map is loaded and configured only for the first location; later calls reuse it.
		if(!this.map.isLoaded()) {
			this.map.load();
			this.map.setZoomLevel(14);
			this.map.enableDrag(true);
		}
		this.location = location;
		this.phone.setText(location.getSetting("phone").get());
		// The input pairs the cup with the Area feature, the two values the area query needs.
		this.area.setInput(new Object[]{sh.getCup(), Capability.Feature.Area});
		

		EntityAddressWrapper eaw = new EntityAddressWrapper(location);
		// With an address, old markers are cleared and one marker shows this location; filling the
		// texts turns both fields red through their modify listeners, so the white reset has to
		// come after.
		if(eaw.hasAddress()){
			this.map.removeAll();
			GMarker marker = this.map.add(location);
			marker.show(true);
			this.address.setText(eaw.getStreet() == null ? "" : eaw.getStreet());
			this.city.setText(eaw.getCity() == null ? "" : eaw.getCity());
			this.address.setBackground(GUI.SWTColor(GUI.RGB_WHITE));
			this.city.setBackground(GUI.SWTColor(GUI.RGB_WHITE));
		}
		else {
			// Without an address, the city is pre-filled from the cup's address, and existing map
			// markers are left in place.
			eaw = new EntityAddressWrapper(sh.getCup());
			this.city.setText(eaw.getCity() == null ? "" : eaw.getCity());
			this.city.setBackground(GUI.SWTColor(GUI.RGB_WHITE));
		}
		
		//
		// listener to allow the user to type search address manually
		//
		if(searchListener != null) this.searchButton.removeSelectionListener(searchListener);
		searchListener = new TransAction(this.sh) {
			protected boolean fire() {
				// The texts are read before the progress task starts, so the task works on fixed
				// strings.
				final String a = address.getText();
				final String c = city.getText();
				
				ProgressDialog dialog = new ProgressDialog(new LocalTask(){
					public void run(ProgressListener pl) {
						pl.begin(T.T("Letar upp adress"), T.T("Letar upp adressen till X", location.getName().get("name")), 0);

						EntityAddressWrapper eaw = new EntityAddressWrapper(location);
						EntityAddressWrapper cup = new EntityAddressWrapper(sh.getCup());
						// set all that co-ordinate generation needs to run
						eaw.setNation(cup.getNation());
						eaw.setCity(c);
						eaw.setStreet(a);
						// Only the search path derives new coordinates from nation, city and
						// street; the save listener leaves this step out.
						eaw.generateCoordinates();
						
						pl.end(null);				
					}
				});
				dialog.open();
				dialog.run();
				
				// After the task, the marker is added through ASyncRunnable at zoom level 14, the
				// same level used on first load.
				new ASyncRunnable() {
					public void run() {
						map.setZoomLevel(14);
						GMarker marker = map.add(location);
						marker.show(true);
					}
				};
                address.setBackground(GUI.SWTColor(GUI.RGB_WHITE));
                city.setBackground(GUI.SWTColor(GUI.RGB_WHITE));				
				return true;
			}
		}.getSelectionAction();
		this.searchButton.addSelectionListener(searchListener);
		
		//
		// listener to save the user input without generating new coordinates
		//
		if(saveListener != null) this.saveButton.removeSelectionListener(saveListener);
		saveListener = new TransAction(this.sh) {
			protected boolean fire() {
				final String a = address.getText();
				final String c = city.getText();
				
				ProgressDialog dialog = new ProgressDialog(new LocalTask(){
					public void run(ProgressListener pl) {
						pl.begin(T.T("Letar upp adress"), T.T("Letar upp adressen till X", location.getName().get("name")), 0);
						EntityAddressWrapper eaw = new EntityAddressWrapper(location);
						EntityAddressWrapper cup = new EntityAddressWrapper(sh.getCup());
						
						// set all that does not cause any geographical changes to location
						eaw.setNation(cup.getNation());
						eaw.setCity(c);
						eaw.setStreet(a);
						
						// Asks the cache manager to broadcast a clear of entries keyed by the cup
						// id and the persistant taint, so cached readers see the edited address.
						CacheManager.me().broadcastClear(new CacheKey(sh.getCup().getId(), Taints.persistant));
						pl.end(null);				
					}
				});
				dialog.open();
				dialog.run();
				address.setBackground(GUI.SWTColor(GUI.RGB_WHITE));
                city.setBackground(GUI.SWTColor(GUI.RGB_WHITE));
				return true;
			}
		}.getSelectionAction();
		this.saveButton.addSelectionListener(saveListener);
		
		// Selecting the matching entry fires both area listeners, and their guards make this a
		// no-op: no parent gives an empty selection, Earth maps to NO_AREA, and any other parent
		// is selected itself.
		if(location.getParent() == null){ 
			this.area.setSelection(new StructuredSelection());
		}
		else if(location.getParent().equals(LocationImpl.getEarth()))
		{
			this.area.setSelection(new StructuredSelection(NO_AREA));
		}
		else {
			this.area.setSelection(new StructuredSelection(location.getParent()));			
		}
	}
	
	/**
	 * Must be called before setLocation, which reads the cup from sh; the settings are only stored
	 * here.
	 */
	public void setSelectionHandler(SelectionHandler sh, LocationSettings settings){
		this.sh = sh;
		this.settings = settings;
	}
}
