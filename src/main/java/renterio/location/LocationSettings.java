/*
 * Shows and edits one selected location in a header-plus-tab panel. The header holds an editable
 * name and a row of checkboxes that switch the location's roles: arena, lodging, restaurant,
 * travel center and other. setSelectionHandler builds every widget once, and setLocation must not
 * be called before it. setLocation then rebuilds the tab list so that only tabs for the location's
 * active roles appear. The checkbox handlers change the location's role data through
 * EditionLocationWrapper, rebuild the tabs with setLocation, and ask the shared SelectionHandler
 * to refresh. Each tab control loads the location only when its tab is shown.
 */
package renterio.location;

import com.google.common.base.Function;

import common.T;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Capability.Feature;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.cup.iface.Cup.Environment;
import modules.cup.iface.Cup.Modules;
import modules.cup.impl.EditionLocationWrapper;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.schedule.impl.ArenaImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import renterio.EditLabel;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.main.HeaderComposite;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.location.CreateLocationWizard;

/**
 * Tab controls are kept in fields and reused across locations. Only the TabItems are thrown away
 * and recreated on each setLocation.
 */
public class LocationSettings extends HeaderComposite {
	private RowGrid useGrid;
	
	private TabFolder settingsFolder;
	private SelectionHandler sh;
    private Button arenaButton;
    private Button restaurantButton;
    private Button lodgingButton;
    private Button travelCenterButton;
    private Button otherButton;
	private NotesControl notesControl;
	private AddressControl ac;
	private LocationDescriptionControl ldc;
    private OpeningHoursControl ooc;	
    private BookLodgingSettingControl bookLodgingSettingControl;	
	private LinesControl lc;
	private LodgingDormTable ldt;
	private LodgingMealTable lmt;
	private LodgingContactControl cc;

	private RestaurantMealTable rmt;
	private TravelCenterControl tcc;
	private CustomLocationEventsTable clet;
	private Location location;
	/**
	 * True while setLocation rebuilds the tabs, so the folder's selection listener does not push
	 * the location into controls mid-rebuild.
	 */
	private boolean updating;
	private EditLabel label;

	private int selectionIndex;

	/**
	 * Owner of the location list; refreshLocation uses it to redraw this location's entry.
	 */
	private LocationPart part;

	public LocationSettings(Composite parent, int style) {
		super(parent, style | 0x40 | 0x1000000 | 0x10000);
		setHeaderColor(null);
	}

	/**
	 * Must be called exactly once, before any setLocation. create() hands sh to every tab control
	 * and builds all widgets, so a second call would build a duplicate set.
	 */
	public void setSelectionHandler(SelectionHandler sh, LocationPart part) {
		this.sh = sh;
		this.part = part;
		
		create();
	}
	
	/**
	 * Redraws this location's row in the owning part's list, for example after a tab control has
	 * changed data shown there.
	 */
	public void refreshLocation() {
		part.locations.refresh(location);
	}

	/**
	 * Builds the header and body. The header holds the name label, a plain label and the role
	 * checkbox grid. The body holds the tab folder.
	 */
	private void create() {
		Composite body = createBody(Composite.class, SWT.NONE);
		
		setExpanded(false);
		
		body.setLayout(new FormLayout());

		label = createHeaderControl(EditLabel.class, SWT.NONE, false);
		GUI.setMedium(label);
		// On save, the typed text becomes the location's name, and the handler refresh lets other
		// views show it.
		label.addSaveSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				location.setName(label.getText());
				sh.refresh();
			}
		});

		// The name stays disabled until setLocation receives a non-null location.
		label.setEnabled(false);
		
		createHeaderControl(CLabel.class, SWT.NONE, true);
		useGrid = createHeaderControl(RowGrid.class, SWT.NONE, false);
		
		settingsFolder = new TabFolder(body, SWT.NONE);
		
		// Attaches all four edges at offset 0, to 0% or 100%, so the folder always fills the whole
		// body.
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		settingsFolder.setLayoutData(data);

		createUseGrid(useGrid);
		
		createSettingsFolder(settingsFolder);
	}

	/**
	 * Creates every tab control up front, each hidden and parked in an untitled tab. The first
	 * non-null setLocation disposes these tabs and recreates titled ones. The controls are
	 * children of the folder, not of the items, so they survive the disposal and are attached
	 * again.
	 */
	private void createSettingsFolder(final TabFolder folder) {
		folder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				TabItem item = folder.getSelection()[0];
				Control c = item.getControl();
				if(c != null && !updating) {
					// The control is hidden and redraw is suspended while it reloads, so a
					// half-updated tab is never painted.
					c.setVisible(false);
					folder.setRedraw(false);
					((LocationHolder) c).setLocation(location);
					c.setVisible(true);
					folder.setRedraw(true);
				}
			}
		});
		// Most tab controls get a 12-pixel margin. The contact, events and notes controls are left
		// at their default margin.
		ac = new AddressControl(folder,SWT.NONE);
		ac.setSelectionHandler(sh, this);
		ac.setMargin(12);
		ac.setVisible(false);
		TabItem item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(ac);

		ldc = new LocationDescriptionControl(folder,SWT.NONE);
		ldc.setSelectionHandler(sh, this);
		ldc.setMargin(12);
		ldc.setVisible(false);
		
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(ldc);

		lc = new LinesControl(folder,SWT.NONE);
		lc.setSelectionHandler(sh, this);
		lc.setMargin(12);
		lc.setVisible(false);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(lc);
		
		ooc = new OpeningHoursControl(folder, SWT.NONE);
		ooc.setSelectionHandler(sh);
		ooc.setMargin(12);
		ooc.setVisible(false);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(ooc);

		bookLodgingSettingControl = new BookLodgingSettingControl(folder, SWT.NONE);
		bookLodgingSettingControl.setSelectionHandler(sh);
		bookLodgingSettingControl.setMargin(12);
		bookLodgingSettingControl.setVisible(false);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(bookLodgingSettingControl);

		ldt = new LodgingDormTable(folder, SWT.NONE);
		ldt.setSelectionHandler(sh, this);
		ldt.setMargin(12);
		ldt.setVisible(false);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(ldt);

		lmt = new LodgingMealTable(folder, SWT.NONE);
		lmt.setSelectionHandler(sh, this);
		lmt.setMargin(12);
		lmt.setVisible(false);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(lmt);

		rmt = new RestaurantMealTable(folder, SWT.NONE);
		rmt.setSelectionHandler(sh, this);
		rmt.setMargin(12);
		rmt.setVisible(false);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(rmt);

		tcc = new TravelCenterControl(folder, SWT.NONE);
		tcc.setSelectionHandler(sh, this);
		tcc.setMargin(12);
		tcc.setVisible(false);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(tcc);

		cc = new LodgingContactControl(folder, SWT.NONE);
		cc.setVisible(false);
		cc.setSelectionHandler(sh);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(cc);

		clet = new CustomLocationEventsTable(folder, SWT.NONE);
		clet.setVisible(false);
		clet.setSelectionHandler(sh, this);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(clet);

		notesControl = new NotesControl(folder, SWT.NONE);
		notesControl.setVisible(false);
		notesControl.setSelectionHandler(sh, this);
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setControl(notesControl);
	}


	/**
	 * Fills the header grid with a caption and five checkboxes, all disabled until a location is
	 * set. Each handler applies its role change first, then calls setLocation to rebuild the tabs,
	 * then calls sh.refresh so other views see the change.
	 */
	private void createUseGrid(RowGrid g) {
		g.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Använd som:"));

		arenaButton = g.createControl(Button.class, SWT.CHECK, false);
		arenaButton.setText(T.T("Spelplats"));
		arenaButton.setEnabled(false);
		arenaButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useAsArena(arenaButton.getSelection());
				setLocation(location);
				sh.refresh();
			}
		});
		
		lodgingButton = g.createControl(Button.class, SWT.CHECK, false);
		lodgingButton.setText(T.T("Boende"));
		lodgingButton.setEnabled(false);
		lodgingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useAsLodging(lodgingButton.getSelection());
				setLocation(location);
				sh.refresh();
			}
		});

		restaurantButton = g.createControl(Button.class, SWT.CHECK, false);
		restaurantButton.setText(T.T("Matplats"));
		restaurantButton.setEnabled(false);
		restaurantButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useAsRestaurant(restaurantButton.getSelection());
				setLocation(location);
				sh.refresh();
			}
		});

		travelCenterButton = g.createControl(Button.class, SWT.CHECK, false);
		travelCenterButton.setText(T.T("Resecenter"));
		travelCenterButton.setEnabled(false);
		travelCenterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useAsTravelCenter(travelCenterButton.getSelection());
				setLocation(location);
				sh.refresh();
			}
		});

		otherButton = g.createControl(Button.class, SWT.CHECK, false);
		otherButton.setText(T.T("Övrigt"));
		otherButton.setEnabled(false);
		otherButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useAsOther(otherButton.getSelection());
				setLocation(location);
				sh.refresh();
			}
		});

		g.setBackground(yellow);
	}
	
	/**
	 * Rebuilds the whole panel for a location, or clears it when the location is null. Redraw is
	 * suspended and the updating flag is set while tabs are disposed and recreated. Tabs are added
	 * in a fixed order: contact and description, then arena, lodging, restaurant, travel center
	 * and events tabs, and last the notes tab. Afterwards the tab with the previously selected
	 * title is selected again and given the location.
	 */
	public void setLocation(Location location) {
		setRedraw(false);
		updating = true;
		this.location = location;

		
		// Null location: everything is hidden or disabled and the name is cleared. The method
		// returns early, so the updating flag stays true until the next non-null call.
		if(location == null) {
			settingsFolder.setVisible(false);
			ac.setVisible(false);
			ldc.setVisible(false);
			
			arenaButton.setEnabled(false);

			lc.setVisible(false);
			
			lodgingButton.setEnabled(false);

			ldt.setVisible(false);
			lmt.setVisible(false);
			rmt.setVisible(false);
			tcc.setVisible(false);
			
			clet.setVisible(false);
			
			cc.setVisible(false);
			
			notesControl.setVisible(false);

			restaurantButton.setEnabled(false);
			otherButton.setEnabled(false);
	
			label.setEnabled(false);
			label.setText("");
			
			setRedraw(true);
			travelCenterButton.setEnabled(false);
			
			return;
		}
		
		settingsFolder.setVisible(true);

		arenaButton.setEnabled(true);
		lodgingButton.setEnabled(true);
		restaurantButton.setEnabled(true);
		travelCenterButton.setEnabled(true);
		otherButton.setEnabled(true);

		label.setEnabled(true);
		selectionIndex = settingsFolder.getSelectionIndex();
		// The selection is remembered by title, not index, because the set of tabs may differ for
		// the new location.
		String selectedTabTitle = settingsFolder.getSelection()[0].getText();
				
		for(TabItem item : settingsFolder.getItems())
			item.dispose();
		
		label.setText(location.getName().format("<'name'>") );
		
		TabItem item;
		
		item = new TabItem(settingsFolder, SWT.NONE);
		item.setText(T.T("Kontaktinfo"));
		item.setControl(ac);
		ac.setVisible(true);
		ldc.setVisible(true);

		item = new TabItem(settingsFolder, SWT.NONE);
		item.setText(T.T("Beskrivning"));
		item.setControl(ldc);
		
		// A role counts as active only when the feature flag is set and the location has a child
		// of that type in the current edition. A flagged location with no child in this edition
		// shows the box unchecked and has no arena tabs.
		if(location.supportsFeature(Feature.Arena) && !location.getChildren(ArenaImpl.class, sh.getEdition()).isEmpty()) {
			arenaButton.setSelection(true);
			
			lc.setVisible(true);
			item = new TabItem(settingsFolder, SWT.NONE);
			item.setText(T.T("Banor"));
			item.setControl(lc);

			ooc.setVisible(true);
			item = new TabItem(settingsFolder, SWT.NONE);
			item.setText(T.T("Öppettider"));
			item.setControl(ooc);
		}
		else {
			arenaButton.setSelection(false);
			lc.setVisible(false);
			ooc.setVisible(false);
		}

		// The checkbox follows only the feature and the children. The tabs below are also
		// suppressed when the cup uses the superinvite module. Example: a lodging with one child
		// in this edition under superinvite shows a checked box but no lodging tabs.
		lodgingButton.setSelection(location.supportsFeature(Feature.Lodging) && location.getChildren(LodgingImpl.class, sh.getEdition()).size() > 0);
		
		if(location.supportsFeature(Feature.Lodging) && !location.getChildren(LodgingImpl.class, sh.getEdition()).isEmpty() &&
				!sh.getCup().uses(Modules.superinvite)) {
			ldt.setVisible(true);
			item = new TabItem(settingsFolder, SWT.NONE);
			// SWT treats a single ampersand as a mnemonic marker, so it is doubled to appear
			// literally.
			item.setText(T.T("Salar && Rum"));
			item.setControl(ldt);

			lmt.setVisible(true);
			item = new TabItem(settingsFolder, SWT.NONE);
			item.setText(T.T("Måltider"));
			item.setControl(lmt);

			cc.setVisible(true);
			item = new TabItem(settingsFolder, SWT.NONE);
			item.setText(T.T("Kontaktpersoner"));
			item.setControl(cc);
			
			// The bookings tab is added only for lodgings, and only when the cup uses the
			// chooseLodging module.
			final boolean mayChooseLodging = sh.getCup().uses(Modules.chooseLodging);
			if (mayChooseLodging) {
				bookLodgingSettingControl.setVisible(true);
				item = new TabItem(settingsFolder, SWT.NONE);
				item.setText(T.T("Bokningar"));
				item.setControl(bookLodgingSettingControl);
			}
		}
		else {
			ldt.setVisible(false);
			lmt.setVisible(false);
			cc.setVisible(false);
			bookLodgingSettingControl.setVisible(false);

		}

		// Same rule as lodging: the box reflects the data, while the meals tab is also hidden
		// under superinvite.
		restaurantButton.setSelection(location.supportsFeature(Feature.Restaurant) && location.getChildren(RestaurantImpl.class, sh.getEdition()).size() > 0);
		if(location.supportsFeature(Feature.Restaurant) && !location.getChildren(RestaurantImpl.class, sh.getEdition()).isEmpty() &&
				!sh.getCup().uses(Modules.superinvite)) {
			rmt.setVisible(true);
			item = new TabItem(settingsFolder, SWT.NONE);
			item.setText(T.T("Måltider här"));
			item.setControl(rmt);
		}
		else
			rmt.setVisible(false);

		if(location.supportsFeature(Feature.TravelCenter) && !location.getChildren(TravelCenterImpl.class, sh.getEdition()).isEmpty()) {
			travelCenterButton.setSelection(true);
			tcc.setVisible(true);
			item = new TabItem(settingsFolder, SWT.NONE);
			item.setText(T.T("Resealternativ"));
			item.setControl(tcc);
		}
		else {
			travelCenterButton.setSelection(false);
			tcc.setVisible(false);
		}
		
		// The other role has no child entities, so the feature flag alone decides both the box and
		// the events tab.
		if(location.supportsFeature(Feature.Miscellaneous)) {
			otherButton.setSelection(true);
			clet.setVisible(true);
			item = new TabItem(settingsFolder, SWT.NONE);
			item.setText(T.T("Evenemang"));
			item.setControl(clet);
		}
		else {
			otherButton.setSelection(false);
			clet.setVisible(false);
		}
		
		setRedraw(true);
		settingsFolder.layout();
		updating = false;

		// The notes tab is always added last, for every non-null location.
		notesControl.setVisible(true);

		item = new TabItem(settingsFolder, SWT.NONE);
		item.setText(T.T("Anteckningar"));
		item.setControl(notesControl);
		
		// Falls back to the first tab, which is contact info. If several tabs share the remembered
		// title, the last match wins. The titles Måltider and Måltider här differ, so a meals tab
		// does not match the restaurant tab.
		TabItem sel = settingsFolder.getItems()[0];
		for (TabItem t : settingsFolder.getItems()) {
			if(StringUtils.equals(t.getText(), selectedTabTitle)) {
				System.out.println("settingsFolder.setSelection " + t.getText());
				sel = t;
			}
		}
		settingsFolder.setSelection(sel);
		// Setting the selection in code does not go through the listener's lazy load, so the
		// chosen control is shown and loaded here directly.
		sel.getControl().setVisible(true);
		((LocationHolder) sel.getControl()).setLocation(location);
	}

	private Function<Language, String> makeUrlFunction(final String type) {
		return new Function<Language, String>() {
			@Override
			public String apply(Language lang) {
				String url = String.format(
						"http://results." + Environment.getCurrent().baseDomain() + "/%d,%s,parts/mapPopupContent?type=%s&id=%d&preview=true",
						sh.getEdition().getId(), lang.getCode(), type, location.getId());
				return url;
			}							
		};
	}

	/**
	 * Pushes the current location into the contact, description and notes controls, plus every
	 * role control whose role is active, using the same feature-and-child test as setLocation.
	 * Unlike setLocation, it does not apply the superinvite check and does not rebuild tabs. It
	 * dereferences location, so it must only be called after a non-null setLocation.
	 */
	public void refresh() {
		setRedraw(false);
		
		ac.setLocation(location);
		ldc.setLocation(location);
		notesControl.setLocation(location);
		if(location.supportsFeature(Feature.Arena) && !location.getChildren(ArenaImpl.class, sh.getEdition()).isEmpty()) {
			lc.setLocation(location);
			ooc.setLocation(location);
		}
		
		if(location.supportsFeature(Feature.Lodging) && !location.getChildren(LodgingImpl.class, sh.getEdition()).isEmpty()) {
			ldt.setLocation(location);
			lmt.setLocation(location);
			cc.setLocation(location);
			bookLodgingSettingControl.setLocation(location);
		}

		if(location.supportsFeature(Feature.Restaurant) && !location.getChildren(RestaurantImpl.class, sh.getEdition()).isEmpty()) {
			rmt.setLocation(location);
		}
		
		if(location.supportsFeature(Feature.TravelCenter) && !location.getChildren(TravelCenterImpl.class, sh.getEdition()).isEmpty()) {
			tcc.setLocation(location);
		}
		
		if(location.supportsFeature(Feature.Miscellaneous)) {
			clet.setLocation(location);
		}
		
		setRedraw(true);
	}
	

    /**
     * When turned on with no arena children at all, in any edition, a creation wizard runs. The
     * code treats a return of 0 as success and otherwise unchecks the box. When arenas already
     * exist, the location and all its arenas are marked as used in the current edition. Either way
     * the Arena feature is then set.
     */
    private void useAsArena(boolean use) {
        if(use) {
            List<ArenaImpl> arenas = location.getChildren(ArenaImpl.class);
            if(arenas.isEmpty()) {
                CreateLocationWizard clw = new CreateLocationWizard(sh, location, ArenaImpl.class);
                WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
                wd.setWizard(clw);
                if(wd.open() != 0)
                    arenaButton.setSelection(false);
            }
            else {
                EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
                elw.useLocation(location);
                for(ArenaImpl a : arenas) {
                    elw.useLocation(a);
                }
            }
            location.support(Feature.Arena);
        }
        else {
            // Turning off only touches arenas used in the current edition. The location itself
            // stays in use while the wrapper still reports other children for it, for example a
            // lodging. It is dropped from the edition only when none remain.
            List<ArenaImpl> arenas = location.getChildren(ArenaImpl.class, sh.getEdition());
            EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
            for(ArenaImpl a : arenas) {
                elw.unuseLocation(a);
            }
            if(elw.getChildren(location).isEmpty()) {
                elw.unuseLocation(location);
            }
            location.unsupport(Feature.Arena);
        }
    }

    /**
     * Follows the same pattern as useAsArena. The one difference is that a successful wizard
     * rebuilds the panel at once with setLocation, and the checkbox handler then rebuilds it
     * again.
     */
    private void useAsLodging(boolean use) {
        if(use) {
            List<LodgingImpl> lodgings = location.getChildren(LodgingImpl.class);
            if(lodgings.isEmpty()) {
                CreateLocationWizard clw = new CreateLocationWizard(sh, location, LodgingImpl.class);
                WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
                wd.setWizard(clw);
                if(wd.open() == 0)
                    setLocation(location);
                else
                    lodgingButton.setSelection(false);
            }
            else {
                EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
                elw.useLocation(location);
                for(LodgingImpl a : lodgings) {
                    elw.useLocation(a);
                }
            }
            location.support(Feature.Lodging);
        }
        else {
            // Removes only the lodgings used in this edition. The location is kept while other
            // roles still have children in the edition.
            List<LodgingImpl> lodgings = location.getChildren(LodgingImpl.class, sh.getEdition());
            EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
            for(LodgingImpl a : lodgings) {
                elw.unuseLocation(a);
            }
            if(elw.getChildren(location).isEmpty()) {
                elw.unuseLocation(location);
            }
            location.unsupport(Feature.Lodging);
        }
    }
    
    /**
     * Follows the same pattern as useAsLodging for travel-center children: a wizard creates the
     * first child, and existing children are marked as used in the current edition.
     */
    private void useAsTravelCenter(boolean use) {
        if(use) {
            List<TravelCenterImpl> tcs = location.getChildren(TravelCenterImpl.class);
            if(tcs.isEmpty()) {
                CreateLocationWizard clw = new CreateLocationWizard(sh, location, TravelCenterImpl.class);
                WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
                wd.setWizard(clw);
                if(wd.open() == 0)
                    setLocation(location);
                else
                    travelCenterButton.setSelection(false);
            }
            else {
                EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
                elw.useLocation(location);
                for(TravelCenterImpl a : tcs) {
                    elw.useLocation(a);
                }
            }
            location.support(Feature.TravelCenter);
        }
        else {
            // Removes only the travel centers used in this edition. The location is released only
            // when the wrapper reports no remaining children.
            List<TravelCenterImpl> tcs = location.getChildren(TravelCenterImpl.class, sh.getEdition());
            EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
            for(TravelCenterImpl a : tcs) {
                elw.unuseLocation(a);
            }
            if(elw.getChildren(location).isEmpty()) {
                elw.unuseLocation(location);
            }
            location.unsupport(Feature.TravelCenter);
        }
    }
    
    /**
     * A restaurant needs no wizard. If none exists, a new RestaurantImpl is built through
     * EntityFactory for the cup, appended as a child and marked used together with the location.
     * If some already exist, only the first one found is marked used in this edition.
     */
    private void useAsRestaurant(boolean use) {
        if(use) {
            EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
            List<RestaurantImpl> restaurants = location.getChildren(RestaurantImpl.class);
            if(restaurants.isEmpty()) {
                RestaurantImpl restaurant = EntityFactory.construct(RestaurantImpl.class, sh.getCup());
                location.appendChild(restaurant);
                elw.useLocation(location);
                elw.useLocation(restaurant);
                location.support(Feature.Restaurant);
            }
            else {
                elw.useLocation(location);
                location.support(Feature.Restaurant);
                elw.useLocation(restaurants.get(0));
            }
        }
        else {
            // Turning off marks every restaurant child used in this edition as unused. The
            // location itself is released only when no other children remain.
            List<RestaurantImpl> restaurants = location.getChildren(RestaurantImpl.class, sh.getEdition());
            EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
            for(RestaurantImpl a : restaurants) {
                elw.unuseLocation(a);
            }
            if(elw.getChildren(location).isEmpty()) {
                elw.unuseLocation(location);
            }
            location.unsupport(Feature.Restaurant);
        }
    }
    
    /**
     * The other role has no children, so only the location's edition use and the Miscellaneous
     * flag change. When turned off, the location stays in the edition if it still has children
     * from another role.
     */
    private void useAsOther(boolean use) {
        if(use) {
            EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
            elw.useLocation(location);
            location.support(Feature.Miscellaneous);
        } 
        else {
            EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
            if(elw.getChildren(location).isEmpty()) {
                elw.unuseLocation(location);
            }
            location.unsupport(Feature.Miscellaneous);
        }
    }
}
