/*
 * Shows the places of the current edition as markers on an interactive map and as rows in a
 * filterable, name-sorted table, with check boxes that switch marker groups on and off.
 * PlacesMonitor computes one entity list per PlaceTypes key from the location and club queries.
 * load() reads those lists to fill the table, set each check box's label and enabled state, and
 * draw markers for the checked groups. The map, check boxes, combo and table are assigned only in
 * createBodyPanel and createButtonPanel, so show(), load() and the listeners need both panels
 * built first. A right-click menu on a marker can move the location, print a map for it, or change
 * its area.
 */
package renterio.location;

import common.ProgressAdapter;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.sort.Weight;

import db.Prepare;
import db.Query;
import db.TransAction;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Capability.Feature;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LocationImpl;
import modules.cup.impl.EditionLocationWrapper;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.print.PrintReport;
import modules.regman.impl.TravelCenterImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.SearchFilterControl;
import renterio.SelectionChangedListener;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.async.Monitor;
import renterio.gmaps.GMarker;
import renterio.gmaps.GMarker.Icons;
import renterio.gmaps.GTitleEvent;
import renterio.gmaps.GTitleListener;
import renterio.gmaps.GoogleMap;
import renterio.gmaps.StaticMap;
import renterio.location.dialog.CreateAreaDialog;
import renterio.main.SashedProgramPart;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.ColumnTableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.column.Column;
import renterio.util.GUI;
import renterio.wizard.Wizard;
import renterio.wizard.WizardDialog;
import renterio.wizard.location.CreateLocationWizard;
import renterio.wizard.print.PrintWizard;

public class LocationPart extends SashedProgramPart {
	/**
	 * Keys passed to PlacesMonitor.create; all means every location of the cup, whatever its
	 * features, while the other keys pick one category.
	 */
	private static enum PlaceTypes {
		lodgings,
		restaurants,
		arenas,
		lodgingRestaurants,
		clubs,
		others,
		travelCenters,
		all
	}

	/**
	 * Monitor whose create turns a PlaceTypes key into that category's list; finish, when told the
	 * data changed, builds an ASyncRunnable whose run calls load() so the table and markers are
	 * rebuilt.
	 */
	private final class PlacesMonitor extends Monitor<List<Entity>> {
		public PlacesMonitor() {
			super(new ArrayList<Entity>());
		}

		@Override
		protected List<Entity> create(Object object) {
			// Every call recomputes all categories before switching on the key, so the split
			// between lodgings, restaurants and lodgingRestaurants is the same whichever key is
			// asked for.
			PlaceTypes type = (PlaceTypes)object;

			// Get lodgings
			List<Location> lodgings = LocationImpl.getLocationsByEditionFeature(sh.getEdition(),Feature.Lodging);
			lodgings = Util.unique(lodgings); // Filter doubles

			// Get restaurants
			List<Location> restaurants = LocationImpl.getLocationsByEditionFeature(sh.getEdition(),Feature.Restaurant);

			// Filter all non-restaurants
			for (Entity l:new ArrayList<Entity>(restaurants))
				if (((Location)l).getChildren(RestaurantImpl.class, sh.getEdition()).isEmpty())
					restaurants.remove(l);

			// Get arenas
			List<Location> arenas = LocationImpl.getLocationsByEditionFeature(sh.getEdition(), Feature.Arena);

			// Get others
			List<Location> others = LocationImpl.getLocationsByEditionFeature(sh.getEdition(), Feature.Miscellaneous);

			// Get travel centers
			List<Location> travelCenters = LocationImpl.getLocationsByEditionFeature(sh.getEdition(), Feature.TravelCenter);

			// Get clubs
			List<Entity> clubs = getClubs.getEntities(Entity.class, sh.getEdition(), sh.getSubCup());

			// The LinkedHashSet keeps the query's order and drops duplicates; since it holds all
			// of the cup's locations, it can contain places the edition does not have, which the
			// table filter and the grey foreground treat as old.
			Set<Entity> allLocations = new LinkedHashSet<Entity>();
			allLocations.addAll(LocationImpl.getLocationsByCup.getEntities(Location.class, sh.getCup(), LocationImpl.class));

			// Get lodgings that are also restaurants
			List<Entity> lodgingRestaurants = new ArrayList<>(lodgings);
			// retainAll keeps the lodgings that equal some restaurant; for lodgings {A,B} and
			// restaurants {B,C} the result is {B}.
			lodgingRestaurants.retainAll(restaurants);

			// The intersection must be taken before these removals; afterwards restaurants is {C}
			// and lodgings is {A}, so the three lists are disjoint and each such place gets
			// exactly one icon.
			restaurants.removeAll(lodgingRestaurants);
			lodgings.removeAll(lodgingRestaurants);

			// Each of the eight constants has its own case; default returns the same list as all.
			switch (type) {
			case all:
				return new ArrayList<>(allLocations);
			case arenas:
				return Util.convertList(arenas);
			case clubs:
				return clubs;
			case lodgingRestaurants:
				return lodgingRestaurants;
			case lodgings:
				return Util.convertList(lodgings);
			case others:
				return Util.convertList(others);
			case restaurants:
				return Util.convertList(restaurants);
			case travelCenters:
				return Util.convertList(travelCenters);
			default:
				return new ArrayList<>(allLocations);
			}
		}

		/**
		 * Reloads the map and table only when the monitor reports a change, so an unchanged result
		 * does not redraw.
		 */
		@Override
		protected void finish(boolean changed) {
			if (changed)
				new ASyncRunnable() {
					@Override
					public void run() {
						load();
					}
				};
		}
	}

	// Queries
	@Cached({Taints.general, Taints.registrationClub})
	private static final Query getClubs = new Query(LocationPart.class, 1,
		"SELECT DISTINCT rc.* FROM cm.entityView_teams AS t,\n"+
		"\t\t\t\tclub.registrationClubs AS rc\n"+
		"\t\tWHERE rc.id = t.clubId AND\n"+
		"\t\t\tt.editionId = %d AND\n"+
		"\t\t\tt.subcupId = %d\n");
	/**
	 * Locations of the given cup that have a capability with the given feature name, ordered by
	 * name; the right-click menu fills the two placeholders with the cup and Feature.Area.
	 */
	@Cached(Taints.location)
	private static final Query getAreas = new Query(LocationPart.class, 3,
		"SELECT l.* FROM entityView_locations AS l, rel_locationCapabilities AS lf, capabilities AS c\n"+
		"\tWHERE l.cupId = %d AND\n"+
		"\t\tl.id = lf.locationId AND\n"+
		"\t\tlf.capabilityId = c.id AND\n"+
		"\t\tc.feature = '%s'\n"+
		"\tORDER BY l.name");

	/**
	 * Like getAreas but with the feature fixed to Area and a single fixed location name; the
	 * developer print button uses the result to decide which places go on the large central map.
	 */
	@Cached(Taints.location)
	private static final Query getCentralArea = new Query(LocationPart.class, 4,
			"SELECT l.* FROM entityView_locations AS l, rel_locationCapabilities AS lf, capabilities AS c\n"+
					"\tWHERE l.cupId = %d AND\n"+
					"\t\tl.id = lf.locationId AND\n"+
					"\t\tlf.capabilityId = c.id AND\n"+
					"\t\tc.feature = 'Area'\n AND"+
					"\t\tl.name='Lund'"+
					"\tORDER BY l.name");

	/**
	 * Distinct locations that are parents of lodgings linked through rel_lodgingsEat to a
	 * restaurant whose parent has the given id.
	 */
	@Prepare
	@Cached({Taints.location, Taints.general})
	private static final Query getRestaurantLocations = new Query(LocationPart.class, 5,
			"SELECT DISTINCT l.* FROM "+
			"\t\t\t\t lodging.rel_lodgingsEat As le,"+
			"\t\t\t\t entityView_locations AS l"+
			"\t\tWHERE getLocationParent(le.lodgingId) = l.id "+
			"\t\t\t  AND getLocationParent(le.restaurantId) = %d ");

	// Special entries of the type combo
	private static final String ALL = common.T.T("(Alla)");
	/**
	 * OLD and ALL are compared by identity in the combo listener, so the combo input must hold
	 * these same String instances; the label provider shows them as their own text.
	 */
	private static final String OLD = common.T.T("(Gamla)");

	// Swt members
	private GoogleMap map;
	private Menu dropDownMenu;
	/**
	 * The selection state of these check boxes decides which categories load() draws; the checkbox
	 * listeners add or remove markers directly without a reload.
	 */
	private Button showArenas;
	private Button showLodgings;
	private Button showRestaurants;
	private Button showClubs;
	/**
	 * Table whose input is the all list; its filter reads selectedFeature and onlyOld.
	 */
	TableViewer locations;

	// Faetures etc.
	private Feature selectedFeature;
	/**
	 * Set by typeCombo: true for OLD, when the table shows only locations the edition does not
	 * have; selectedFeature null means no feature filter.
	 */
	private boolean onlyOld;
	/**
	 * The table row whose marker is currently highlighted, kept so that its marker can be
	 * unselected when another row is chosen.
	 */
	private Entity selectedEntity;
	private LocationSettings settingsComposite;
	private PlacesMonitor monitor = new PlacesMonitor();
	private ComboViewer typeCombo;

	/**
	 * One menu shared by all markers; its items are disposed and rebuilt on each right-click.
	 */
	private Menu menu;
	private Button showOther;

	public LocationPart() {
		super(0, 0);
	}

	@Override
	public boolean dispose() {
		return true;
	}

	@Override
	protected void doRefresh() {
		// initShow dereferences getEdition(), so it is skipped while there is no edition.
		if (sh.getEdition() != null)
			initShow();
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return common.T.T("Platser");
	}

	@Override
	protected Image loadImage() {
		return GUI.getImage("images/programParts/Home.png");
	}

	/**
	 * Adds one marker per entity with the given icon and returns the markers in entity order;
	 * load() and the checkbox listeners call it per category, and map.remove with the same list
	 * undoes it.
	 */
	public List<GMarker> show(List<Entity> entities,GMarker.Icons icon) {
		List<GMarker> markers = new ArrayList<>();
		for (Entity e:entities) {
			GMarker marker = map.add(e,icon);
			markers.add(marker);
			marker.show(false);
		}
		return markers;
	}

	/**
	 * Marks the cup of the current edition with the Info icon; callers must make sure getEdition()
	 * is not null, as doRefresh does.
	 */
	public void initShow() {
		GMarker marker = map.add(sh.getEdition().getCup(),Icons.Info);
		marker.show(true);
	}

	@Override
	public void show() {
		// Clears the markers of the six categories load() can draw, so groups that are unchecked
		// or have changed leave no old markers behind.
		map.remove(monitor.retrieve(PlaceTypes.lodgings));
		map.remove(monitor.retrieve(PlaceTypes.restaurants));
		map.remove(monitor.retrieve(PlaceTypes.arenas));
		map.remove(monitor.retrieve(PlaceTypes.lodgingRestaurants));
		map.remove(monitor.retrieve(PlaceTypes.clubs));
		map.remove(monitor.retrieve(PlaceTypes.others));

		// Map setup (drag off, zoom 12, large control) runs only on the first show, while the map
		// is not yet loaded.
		if (!map.isLoaded()) {
			map.load();
			map.enableDrag(false);
			map.setZoomLevel(12);
			map.initLargeControl();
		}

		load();
		refresh();
	}

	/**
	 * Needs the check boxes and table from createButtonPanel. The lodging and restaurant counts
	 * each add lodgingRestaurants back in, because the monitor removed those from both lists; with
	 * lodgings {A}, both {B} and restaurants {C}, each box shows 2.
	 */
	private void load() {
		List<Entity> lodgings = monitor.retrieve(PlaceTypes.lodgings);
		List<Entity> lodgingRestaurants = monitor.retrieve(PlaceTypes.lodgingRestaurants);
		List<Entity> restaurants = monitor.retrieve(PlaceTypes.restaurants);
		List<Entity> arenas = monitor.retrieve(PlaceTypes.arenas);
		List<Entity> clubs = monitor.retrieve(PlaceTypes.clubs);
		List<Entity> others = monitor.retrieve(PlaceTypes.others);
		// A new ArrayList is handed to the table, so the viewer never holds the list object the
		// monitor returned.
		locations.setInput(new ArrayList<Entity>(monitor.retrieve(PlaceTypes.all)));

		if (lodgings.size() + lodgingRestaurants.size() == 0) {
			showLodgings.setEnabled(false);
			showLodgings.setText(common.T.T("Boenden"));
		}
		else {
			showLodgings.setEnabled(true);
			showLodgings.setText(common.T.T("Boenden (X st)",lodgings.size() + lodgingRestaurants.size()));
		}

		if (restaurants.size() + lodgingRestaurants.size() == 0) {
			showRestaurants.setEnabled(false);
			showRestaurants.setText(common.T.T("Matplatser"));
		}
		else {
			showRestaurants.setEnabled(true);
			showRestaurants.setText(common.T.T("Matplatser (X st)",restaurants.size() + lodgingRestaurants.size()));
		}

		if (arenas.size() == 0) {
			showArenas.setEnabled(false);
			showArenas.setText(common.T.T("Spelplaner"));
		}
		else {
			showArenas.setEnabled(true);
			showArenas.setText(common.T.T("Spelplaner (X st)",arenas.size()));
		}
		if (clubs.size() == 0) {
			showClubs.setEnabled(false);
			showClubs.setText(common.T.T("Klubbar (med godkända lag)"));
		}
		else {
			showClubs.setEnabled(true);
			showClubs.setText(common.T.T("Klubbar (X st med godkända lag)",clubs.size()));
		}
		if (others.isEmpty()) {
			showOther.setEnabled(false);
			showOther.setText(common.T.T("Övrigt"));
		}
		else {
			showOther.setEnabled(true);
			showOther.setText(common.T.T("Övrigt (X st)",others.size()));
		}

		// Only checked categories are drawn; arenas and clubs share the Sport icon, and
		// restaurants and others share Simple.
		if (showArenas.getSelection())
			show(arenas, Icons.Sport);
		if (showLodgings.getSelection())
			show(lodgings, Icons.Lodging);
		if (showRestaurants.getSelection())
			show(restaurants,Icons.Simple);
		if (showClubs.getSelection())
			show(clubs,Icons.Sport);
		if (showOther.getSelection())
			show(others,Icons.Simple);

		// Places that are both lodging and restaurant are drawn once, with the combined icon, if
		// either of the two boxes is checked.
		if (showRestaurants.getSelection() || showLodgings.getSelection())
			show(lodgingRestaurants,Icons.LodgingFood);

	}

	@Override
	protected Composite createBodyPanel(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent,0);

		// The map is created first in the body grid, and the shared right-click menu is attached
		// to it.
		map = body.createControl(GoogleMap.class,SWT.BORDER,false,200);
		menu = new Menu(map);
		map.addTitleListener(new GTitleListener() {

			@Override
			public void changed(GTitleEvent event) {
				// A left click highlights the marker and selects the matching table row; if a
				// feature filter is active that the location lacks, the combo is reset to ALL so
				// the row is not filtered out before it is selected.
				if (event.is(GTitleEvent.EventType.click)) {
					Entity entity = EntityFactory.get(event.getId());
					event.getMarker().setImage("map_icons/info_glow.png");
					if (entity instanceof Location) {
						Location l = (Location)entity;
						if (selectedFeature != null && !l.supportsFeature(selectedFeature))
							typeCombo.setSelection(new StructuredSelection(ALL));
						locations.setSelection(new StructuredSelection(entity));
					}
				}
				else if (event.is(GTitleEvent.EventType.rgtclick)) {

					for (MenuItem c:menu.getItems())
						c.dispose();

					// For an event id of 0, the old items are cleared and the menu is not shown.
					if (event.getId() == 0) {
						return;
					}

					MenuItem item = new MenuItem(menu, SWT.NONE);
					item.setText(common.T.T("Flytta automatiskt"));
					// The marker is removed at once, and the coordinate regeneration and re-adding
					// of the marker are queued at PRIORITY_FAST to run after fire has returned
					// true.
					item.addSelectionListener(new TransAction(sh) {
						@Override
						protected boolean fire() {
							map.remove(event.getId());
							GUI.rm.queue(GUI.PRIORITY_FAST, new Runnable() {
								@Override
								public void run() {
									Entity entity = EntityFactory.get(event.getId());
									EntityAddressWrapper eaw = new EntityAddressWrapper(entity);
									eaw.generateCoordinates();
									map.add(entity);
								}
							});

							return true;
						}
					}.getSelectionAction());

					// The print, separator and area items are added only when the id resolves to a
					// Location.
					if (EntityFactory.get(event.getId()) instanceof Location) {
						final Location location = (Location)EntityFactory.get(event.getId());

						item = new MenuItem(menu, SWT.NONE);
						item.setText(common.T.T("Skriv ut karta..."));
						item.addSelectionListener(new TransAction(sh) {
							@Override
							protected boolean fire() {
								StaticMap m = new StaticMap(location.getName().get("name"),StaticMap.Size.medium) {

								};

								m.add(location);
								m.save();
								return true;
							}
						}.getSelectionAction());

						new MenuItem(menu, SWT.SEPARATOR);

						item = new MenuItem(menu, SWT.CASCADE);
						item.setText(common.T.T("Byt område"));
						Menu sm = new Menu(menu);
						item.setMenu(sm);

						item = new MenuItem(sm, SWT.CHECK);
						item.setText(common.T.T("(Inget område)"));

						// The no-area item is checked when the parent equals getEarth(); choosing
						// it appends the location as a child of getEarth().
						if (location.getParent().equals(LocationImpl.getEarth()))
							item.setSelection(true);
						item.addSelectionListener(new TransAction(sh) {
							@Override
							protected boolean fire() {
								LocationImpl.getEarth().appendChild(location);
								return true;
							}
						}.getSelectionAction());

						item = new MenuItem(sm, SWT.NONE);
						item.setText(common.T.T("(Nytt område...)"));
						item.addSelectionListener(new TransAction(sh) {
							@Override
							protected boolean fire() {
								CreateAreaDialog dialog = new CreateAreaDialog(sh);
								// Only a return of 0 creates the area; the task runs synchronously
								// before getArea(), so the area exists when the location is
								// appended to it. Any other result returns false.
								if (dialog.open() == 0) {
									dialog.getTask().run(new ProgressAdapter()); // Create the area
									Location area = dialog.getArea();

									area.appendChild(location);

									return true;
								}
								return false;
							}
						}.getSelectionAction());

						// One check item per Area location of the cup, in name order; the one
						// equal to the current parent is checked, and choosing one appends the
						// location to that area.
						for (final Location l:getAreas.getEntities(Location.class, sh.getCup(), Feature.Area)) {
							item = new MenuItem(sm, SWT.CHECK);
							item.setText(l.getName().get("name"));
							if (l.equals(location.getParent()))
								item.setSelection(true);
							item.addSelectionListener(new TransAction(sh) {
								@Override
								protected boolean fire() {
									l.appendChild(location);
									return true;
								}
							}.getSelectionAction());
						}
					}

					menu.setVisible(true);
				}
			}
		});

		// The settings panel receives the location chosen in the table; see the table's selection
		// listener.
		settingsComposite = body.createControl(LocationSettings.class,0,true);
		settingsComposite.setSelectionHandler(sh, this);

		return body;
	}

	@Override
	protected Composite createButtonPanel(Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent,0);
		ExpandableGroup group = grid.createControl(ExpandableGroup.class,0,false);
		group.setText(common.T.T("Hantera platser"));

		ColumnGrid cg = group.createBody(ColumnGrid.class,0);

		// When the wizard returns 0, show() clears and redraws every category so the new place
		// appears in the map and the table.
		Button b = cg.createControl(Button.class,0,false);
		b.setText(common.T.T("Lägg till plats"));
		b.addSelectionListener(new TransAction(sh) {
			@Override
			public boolean fire() {
				WizardDialog wd = new WizardDialog(Display.getDefault().getActiveShell());
				Wizard w = new CreateLocationWizard(sh);

				wd.setWizard(w);
				if (wd.open() == 0) {
					show();
					return true;
				}
				return false;
			}
		}.getSelectionAction());

		// The print button exists only when the context is a DeveloperClientContext.
		if (Context.getContext() instanceof DeveloperClientContext) {
			b = cg.createControl(Button.class,0,false);
			b.setText(common.T.T("Skriv ut... [DEV]"));
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// Each edition location from five lists (lodgings, others, arenas,
					// restaurants, lodgingRestaurants) goes either only on central, when its
					// parent equals c, or on all plus a small zoom-14 map for its parent. Example:
					// a lodging under c lands only on central, while an arena under X lands on all
					// and on the map for X, created the first time X is met.
					Location c = (Location)getCentralArea.getEntity(sh.getCup());
					StaticMap all = createMap("skane",StaticMap.Size.medium);
					StaticMap central = createMap("lund",StaticMap.Size.huge);
					// Keyed by parent Location, so grouping relies on Location's equals and
					// hashCode.
					Map<Location,StaticMap> maps = new HashMap<>();

					EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
					for (Entity e:monitor.retrieve(PlaceTypes.lodgings)) {
						Location l = (Location)e;

						// Locations the edition does not have are left out of every map.
						if (!elw.hasLocation(l))
							continue;

						if (l.getParent().equals(c)) {
							central.add((Location)e);
							continue;
						}

						all.add((Location)e);
						if (!maps.containsKey(l.getParent()))
							maps.put(l.getParent(), createMap(l.getParent().getName().get("name"),StaticMap.Size.small,14));

						StaticMap m = maps.get(l.getParent());
						m.add((Location)e);
					}
					for (Entity e:monitor.retrieve(PlaceTypes.others)) {
						Location l = (Location)e;

						if (!elw.hasLocation(l))
							continue;

						if (l.getParent().equals(c)) {
							central.add((Location)e);
							continue;
						}

						all.add((Location)e);
						if (!maps.containsKey(l.getParent()))
							maps.put(l.getParent(), createMap(l.getParent().getName().get("name"),StaticMap.Size.small,14));

						StaticMap m = maps.get(l.getParent());
						m.add((Location)e);
					}
					for (Entity e:monitor.retrieve(PlaceTypes.arenas)) {
						Location l = (Location)e;

						if (!elw.hasLocation(l))
							continue;

						if (l.getParent().equals(c)) {
							central.add((Location)e);
							continue;
						}

						all.add((Location)e);
						if (!maps.containsKey(l.getParent()))
							maps.put(l.getParent(), createMap(l.getParent().getName().get("name"),StaticMap.Size.small,14));

						StaticMap m = maps.get(l.getParent());
						m.add((Location)e);
					}
					for (Entity e:monitor.retrieve(PlaceTypes.restaurants)) {
						Location l = (Location)e;

						if (!elw.hasLocation(l))
							continue;

						if (l.getParent().equals(c)) {
							central.add((Location)e);
							continue;
						}

						all.add((Location)e);
						if (!maps.containsKey(l.getParent()))
							maps.put(l.getParent(), createMap(l.getParent().getName().get("name"),StaticMap.Size.small,14));

						StaticMap m = maps.get(l.getParent());
						m.add((Location)e);
					}
					for (Entity e:monitor.retrieve(PlaceTypes.lodgingRestaurants)) {
						Location l = (Location)e;

						if (!elw.hasLocation(l))
							continue;

						if (l.getParent().equals(c)) {
							central.add((Location)e);
							continue;
						}

						all.add((Location)e);
						if (!maps.containsKey(l.getParent()))
							maps.put(l.getParent(), createMap(l.getParent().getName().get("name"),StaticMap.Size.small,14));

						StaticMap m = maps.get(l.getParent());
						m.add((Location)e);
					}

					// central and all are labelled and saved, while the per-area maps are only
					// saved.
					central.label();
					central.save();
					all.label();
					all.save();
					for (StaticMap sm:maps.values())
						sm.save();

					// Only central and then all are printed, each through its own PrintWizard
					// dialog opened one after the other; the per-area maps are saved but not
					// printed here.
					PrintReport pr = new PrintReport("templates/map.xslt");
					pr.addPrintData(central.getTreeNode());

					PrintWizard wizard = new PrintWizard(pr);
					WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell());
					dialog.setWizard(wizard);
					dialog.open();

					pr = new PrintReport("templates/map.xslt");
					pr.addPrintData(all.getTreeNode());

					wizard = new PrintWizard(pr);
					dialog = new WizardDialog(Display.getCurrent().getActiveShell());
					dialog.setWizard(wizard);
					dialog.open();
				}
			});
		}

		group = grid.createControl(ExpandableGroup.class,0,false);
		group.setText(common.T.T("Visa på kartan"));

		cg = group.createBody(ColumnGrid.class,0);
		showArenas = cg.createControl(Button.class,SWT.CHECK,false);
		showArenas.setText(common.T.T("Spelplatser"));
		// Toggling adds or removes only the arena markers, without a reload.
		showArenas.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (showArenas.getSelection())
					show(monitor.retrieve(PlaceTypes.arenas),Icons.Sport);
				else
					map.remove(monitor.retrieve(PlaceTypes.arenas));
			}
		});

		showLodgings = cg.createControl(Button.class,SWT.CHECK,false);
		showLodgings.setText(common.T.T("Boenden"));
		showLodgings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Combined lodging-restaurant markers are removed only when the restaurant box is
				// also off; with restaurants still checked, unchecking lodgings keeps them.
				if (showLodgings.getSelection()) {
					show(monitor.retrieve(PlaceTypes.lodgings),Icons.Lodging);
					show(monitor.retrieve(PlaceTypes.lodgingRestaurants),Icons.LodgingFood);
				}
				else {
					if (!showRestaurants.getSelection())
						map.remove(monitor.retrieve(PlaceTypes.lodgingRestaurants));
					map.remove(monitor.retrieve(PlaceTypes.lodgings));
				}
			}
		});

		showRestaurants = cg.createControl(Button.class,SWT.CHECK,false);
		showRestaurants.setText(common.T.T("Matplatser"));
		showRestaurants.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Mirror of the lodging listener: combined markers stay while the lodging box is
				// checked.
				if (showRestaurants.getSelection()) {
					show(monitor.retrieve(PlaceTypes.restaurants),Icons.Simple);
					show(monitor.retrieve(PlaceTypes.lodgingRestaurants),Icons.LodgingFood);
				}
				else {
					if (!showLodgings.getSelection())
						map.remove(monitor.retrieve(PlaceTypes.lodgingRestaurants));
					map.remove(monitor.retrieve(PlaceTypes.restaurants));
				}
			}
		});

		showClubs = cg.createControl(Button.class,SWT.CHECK,false);
		showClubs.setText(common.T.T("Klubbar (med godkända lag)"));
		showClubs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (showClubs.getSelection())
					show(monitor.retrieve(PlaceTypes.clubs),Icons.Sport);
				else
					map.remove(monitor.retrieve(PlaceTypes.clubs));
			}
		});

		showOther = cg.createControl(Button.class,SWT.CHECK,false);
		showOther.setText(common.T.T("Övrigt"));
		showOther.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (showOther.getSelection())
					show(monitor.retrieve(PlaceTypes.others),Icons.Simple);
				else
					map.remove(monitor.retrieve(PlaceTypes.others));
			}
		});

		group = grid.createControl(ExpandableGroup.class,0,true);
		group.setText(common.T.T("Platser"));

		cg = group.createBody(ColumnGrid.class,0);
		InputGrid ig = cg.createControl(InputGrid.class,0,false);
		// Read-only combo holding the special strings ALL and OLD plus five features.
		typeCombo = ig.createInputViewer(common.T.T("Visa:"), ComboViewer.class, SWT.BORDER | SWT.READ_ONLY);
		typeCombo.setContentProvider(new ArrayContentProvider());
		typeCombo.setLabelProvider(new StandardLabelProvider() {

			@Override
			public String getText(Object element) {
				// ALL and OLD are shown as their own text, the five features get fixed labels, and
				// any other feature gets an empty label.
				if (element instanceof String)
					return "" + element;

				switch ((Feature)element) {
				case Arena:
					return common.T.T("Spelplaner");
				case Lodging:
					return common.T.T("Boenden");
				case Restaurant:
					return common.T.T("Matplatser");
				case Miscellaneous:
					return common.T.T("Övrigt");
				case TravelCenter:
					return common.T.T("Resecenter");
				default:
					break;
				}

				return "";
			}
		});
		// The input order puts ALL first and OLD last; ALL is selected at start, so at first there
		// is no feature filter and no old-only mode.
		typeCombo.setInput(new Object[]{ALL,Feature.Arena,Feature.Lodging,Feature.Restaurant,Feature.Miscellaneous,Feature.TravelCenter,OLD});
		typeCombo.setSelection(new StructuredSelection(ALL));
		typeCombo.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			@Override
			public void selectionChanged(Object object) {
				// Identity checks against ALL and OLD; any other element is cast to Feature.
				// Refreshing the table afterwards reapplies the filter with the new state.
				if (object == null || object == ALL) {
					selectedFeature = null;
					onlyOld = false;
				}
				else if (object == OLD) {
					selectedFeature = null;
					onlyOld = true;
				}
				else {
					selectedFeature = (Feature)object;
					onlyOld = false;
				}

				locations.refresh();
			}
		});
		locations = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);
		locations.setContentProvider(new ListContentProvider());
		sh.addAnonymousViewer(locations);
		locations.addFilter(new AsyncFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				Location location = (Location)element;

				// Make sure this is a valid location, i.e. it is still present in the DB
				if (EntityFactory.reload(location)==null)
					return false;

				// A location counts as old when the edition wrapper does not have it.
				EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
				boolean isOld = !elw.hasLocation(location);

				// Old rows pass only in OLD mode, and in OLD mode current rows fail at the next
				// check, so ALL shows only current locations; for example, an old location with
				// onlyOld false returns false here.
				if (isOld)
					return onlyOld;

				if (onlyOld)
					return isOld;

				if (selectedFeature == null)
					return true;

				// Besides the capability, Restaurant, TravelCenter, Lodging and Arena each need a
				// child of the matching class for the edition; Miscellaneous needs only the
				// capability.
				if (!location.supportsFeature(selectedFeature))
					return false;

				if (selectedFeature == Feature.Restaurant && location.getChildren(RestaurantImpl.class,sh.getEdition()).isEmpty())
					return false;

				if (selectedFeature == Feature.TravelCenter && location.getChildren(TravelCenterImpl.class,sh.getEdition()).isEmpty())
					return false;

				if (selectedFeature == Feature.Lodging && location.getChildren(LodgingImpl.class,sh.getEdition()).isEmpty())
					return false;

				if (selectedFeature == Feature.Arena && location.getChildren(ArenaImpl.class,sh.getEdition()).isEmpty())
					return false;

				return true;
			}
		}));
		// Rows are sorted by the location's name entry.
		locations.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				return new Weight(((Location)object).getName().get("name"));
			}
		});

		locations.getControl().setMenu(new ViewerMenuManager(sh).createContextMenu(locations));

		// Old rows are drawn dark grey; null keeps the default colour.
		ColumnTableLabelProvider labelProvider = new ColumnTableLabelProvider("Namn", "<'name'>", locations, sh) {
			@Override
			public Color getForeground(Object object) {
				EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
				if (!elw.hasLocation((Location)object))
					return GUI.SWTColor(SWT.COLOR_DARK_GRAY);
				return null;
			}
		};
		// The Name column comes from the label provider's constructor; getColumn adds quality,
		// lodging type and booked teams.
		List<Column> columns = getColumn();
		labelProvider.setColumns(columns);

		locations.setLabelProvider(labelProvider);
		// map.add is used to get each marker: the previous one is unselected and the new one
		// selected, and a null selection clears selectedEntity and is passed to the settings panel
		// as a null location.
		locations.addSelectionChangedListener(new SelectionChangedListener<Entity>() {
			@Override
			public void selectionChanged(Entity object) {
				// Select the GMap Marker
				if (selectedEntity != null)
					map.add(selectedEntity).select(false);
				selectedEntity = object;
				if (selectedEntity != null)
					map.add(selectedEntity).select(true);

				settingsComposite.setLocation((Location)selectedEntity);
				settingsComposite.setExpanded(true);
			}
		});

		SearchFilterControl search = cg.createControl(SearchFilterControl.class,0,false);
		search.addViewer(locations);

		return grid;
	}

	/**
	 * The arena test comes first, so a place that is both an arena and a lodging-restaurant gets
	 * the oval; all other places get the square.
	 */
	private StaticMap createMap(String name,StaticMap.Size size) {
		return new StaticMap(name,size) {
			@Override
			public StaticMap.Marker getMarker(Entity entity) {
				Location l = (Location)entity;

				if (l.supportsFeature(Capability.Feature.Arena))
					return Marker.oval; // arena
				if (monitor.retrieve(PlaceTypes.lodgingRestaurants).contains(l))
					return Marker.both; // lodgingRestaurant
				return Marker.square; // lodging / restaurant / misc / travel center
			}
		};
	}

	/**
	 * Same marker rule with an explicit zoom; the developer print uses it for the per-area maps at
	 * zoom 14.
	 */
	private StaticMap createMap(String name,StaticMap.Size size, int zoom) {
		return new StaticMap(name,size,zoom) {
			@Override
			public StaticMap.Marker getMarker(Entity entity) {
				Location l = (Location)entity;

				if (l.supportsFeature(Capability.Feature.Arena))
					return Marker.oval; // arena
				if (monitor.retrieve(PlaceTypes.lodgingRestaurants).contains(l))
					return Marker.both; // lodgingRestaurant
				return Marker.square; // lodging / restaurant / misc / travel center
			}
		};
	}

	/**
	 * Shows the row's quality in parentheses; getObject passes the row itself to the format.
	 */
	private static class QualityColumn extends Column<Object> {

		@Override
		public String getFormat() {
			return "<'quality' pre='(' post=')'>";
		}

		@Override
		public Object getObject(Object object) {
			return object;
		}

		@Override
		public String getTitle() {
			return common.T.T("Kvalitet");
		}

	}

	/**
	 * Shows the name of the row's lodging type through the format path.
	 */
	private static class LodgingTypeColumn extends Column<Object> {

		@Override
		public String getFormat() {
			return "<'lodgingType.name'>";
		}

		@Override
		public Object getObject(Object object) {
			return object;
		}

		@Override
		public String getTitle() {
			return common.T.T("Boendetyp");
		}

	}

	/**
	 * Inner, not static, because getObject reads the current edition and subcup. Exactly one
	 * lodging child gives "booked lag (av max. max)", for example 3 and 8 give "3 lag (av max.
	 * 8)"; a max of 0 or less gives "-", and zero or several lodgings give an empty string.
	 */
	private class BookedTeamsColumn extends Column<Object> {

		BookedTeamsColumn() {
		}

		@Override
		public String getFormat() {
			return "";
		}

		@Override
		public Object getObject(Object object) {
			List<LodgingImpl> lodgings = ((Location)object).getChildren(LodgingImpl.class);
			if (lodgings.size() == 1) {
				LodgingImpl lodging = lodgings.get(0);
				int bookMaxTeams = lodging.getBookMaxTeams(sh.getEdition());
				if (bookMaxTeams > 0)
					return lodging.getBookedTeams(TeamSubFormImpl.getForm(sh.getEdition(), sh.getSubCup()))+ " lag" + " (av max. "+bookMaxTeams+")";
				else
					return "-";
			}
			else
				return "";
		}

		@Override
		public String getTitle() {
			return common.T.T("Lag som valt boendet");
		}

	}

	/**
	 * Builds new column instances on each call, in the order quality, lodging type, booked teams.
	 */
	private List<Column> getColumn() {
		List<Column> columns = new ArrayList<>();
		columns.add(new QualityColumn());
		columns.add(new LodgingTypeColumn());
		columns.add(new BookedTeamsColumn());
		return columns;
	}
}
