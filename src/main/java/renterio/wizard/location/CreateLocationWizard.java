/*
 * Collects a new location's type, name, address, area, search tags, arena sizes and lodging type
 * through its chapters' setters, then builds the entities in finish(). finish() first creates the
 * base location and its address when none was preset, then attaches a child entity picked by the
 * location class. It registers each new entity with the current edition and rebuilds the
 * location's search tags. The size map is keyed by SizePage index, and setArenaCount() rebuilds
 * those pages so their indices match the sub-arena loop in finish().
 */
package renterio.wizard.location;

import common.StringCommaSet;
import common.search.SearchTagWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionLocationWrapper;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.DormsImpl;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.PlasticSurface;

import renterio.SelectionHandler;
import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.Wizard;
import renterio.wizard.location.address.AddressChapter;
import renterio.wizard.location.name.NameChapter;
import renterio.wizard.location.settings.SettingsChapter;
import renterio.wizard.location.settings.SizePage;
import renterio.wizard.location.type.TypeChapter;

public class CreateLocationWizard extends Wizard {

	public SelectionHandler sh;
	private String street = "", code = "", city = "";
	private Nation nation;
	private Class<? extends LocationImpl> locationClass;
	private Location location, area;
	/**
	 * Per-index size choices: index 0 is the main arena and indices 1..arenaCount are its
	 * sub-arenas.
	 */
	private Map<Integer, List<Size>> sizes = new HashMap<Integer, List<Size>>();
	private String locationName = "";
	private String searchTags = "";
	private String areaName = "";
	private EntityAddressWrapper.GeocodeResult geo;
	private int arenaCount = 0;
	private LodgingType type;

	/**
	 * Full flow for a brand-new location, which leaves location null so finish() creates it
	 * together with its address.
	 */
	public CreateLocationWizard(SelectionHandler sh) {
		this.setChapters(new TypeChapter(this), new NameChapter(this),
				new AddressChapter(this), new SettingsChapter(this),
				new FinishChapter(this, GUI.getSystemTriade()[1]));
		this.sh = sh;
	}
	
	/**
	 * Adds a child under an existing location, so only settings and finish are shown and finish()
	 * skips creating the base location and address.
	 */
	public CreateLocationWizard(SelectionHandler sh, Location parent, Class<? extends LocationImpl> clazz) {
		this.setChapters(new SettingsChapter(this), new FinishChapter(this, GUI.getSystemTriade()[1]));
		this.sh = sh;
		this.locationClass = clazz;
		this.location = parent;
		// Takes the value under the "name" key of the parent's name map, so labels such as the
		// address page title show the parent's name.
		locationName = location.getName().get("name");
		// The settings pages depend on the preset location class, so they are refreshed once it is
		// set.
		if (getChapter(SettingsChapter.class) != null) {
			getChapter(SettingsChapter.class).refresh();
		}
	}
	
	public Edition getEdition() {
		return sh.getEdition();
	}
	
	public SubCup getSubcup() {
		return sh.getSubCup();
	}

	@Override
	public void cancel() {}

	@Override
	public boolean finish() {
		EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
		Location location = this.location;
		// The base location is created only when no location was preset, under the chosen area, a
		// newly named area or Earth.
		if (location == null) {
			Location parent = createParent();
			location = EntityFactory.construct(LocationImpl.class, sh.getCup());
			parent.appendChild(location);
			elw.useLocation(location);
			location.setName(locationName);
			EntityAddressWrapper eaw = new EntityAddressWrapper(location);
			eaw.setStreet(street);
			eaw.setPostal(code);
			eaw.setCity(city);
			eaw.setNation(nation);
			// A stored geocode result sets the coordinates directly; without one the address
			// wrapper derives them itself.
			if (geo == null) {
				eaw.generateCoordinates();
			} else {
				eaw.setLatitude(new Double(geo.latitude).doubleValue());
				eaw.setLongitude(new Double(geo.longitude).doubleValue());
			}
		}
		// Class identity picks the child entity; a class not listed here marks the base location
		// itself as Miscellaneous.
		if (locationClass == ArenaImpl.class) {
			ArenaImpl arena = EntityFactory.construct(ArenaImpl.class, sh.getCup());
			arena.getOpeningHours().init(sh.getEdition());
			location.appendChild(arena);
			elw.useLocation(arena);
			arena.setSurface((Surface) Surface.SQLByClass.getEntity(PlasticSurface.class));
			// Without stored choices getSupportedSizes falls back to the sport's arena size, so
			// each arena gets at least that size.
			for (Size s : getSupportedSizes(0)) {
				arena.addSupportedSize(s);
			}
			// For example, arenaCount 2 creates the main arena plus two sub-arenas that take sizes
			// from indices 1 and 2.
			for (int i = 1; i <= arenaCount; i++) {
				ArenaImpl subArena = EntityFactory.construct(ArenaImpl.class, sh.getCup());
				subArena.getOpeningHours().init(sh.getEdition());
				arena.appendChild(subArena);
				elw.useLocation(subArena);
				for (Size s : getSupportedSizes(i)) {
					subArena.addSupportedSize(s);
				}
			}
		} else if (locationClass == LodgingImpl.class) {
			LodgingImpl lodging = EntityFactory.construct(LodgingImpl.class, type, sh.getCup());
			location.appendChild(lodging);
			elw.useLocation(lodging);
			
			// Each new lodging starts with one dorm named "Sal" of size 20 that covers every day
			// of the edition.
			Dorms d = EntityFactory.construct(DormsImpl.class, lodging, sh.getEdition());
			d.addAllDays(sh.getEdition());
			d.setName("Sal");
			d.setSize(20);
			d.setDorms(1);
			
		} else if (locationClass == RestaurantImpl.class) {
			RestaurantImpl restaurant = EntityFactory.construct(RestaurantImpl.class, sh.getCup());
			location.appendChild(restaurant);
			elw.useLocation(restaurant);
		} else if (locationClass == TravelCenterImpl.class) {
			TravelCenterImpl travelCenter = EntityFactory.construct(TravelCenterImpl.class, sh.getCup());
			location.appendChild(travelCenter);
			elw.useLocation(travelCenter);
		} else {
			location.support(Capability.Feature.Miscellaneous);
			elw.useLocation(location);
		}
		// The comma-separated tag text becomes a set, so a tag given twice is added once.
		Set<String> set = new StringCommaSet(searchTags);
		SearchTagWrapper stw = new SearchTagWrapper(location);
		// Existing tags are cleared first, so the location ends up with exactly the entered tags,
		// indexed for the edition.
		stw.clear();
		for (String tag : set) {
			stw.addTag(tag);
		}
		stw.index(sh.getEdition());
		return true;
	}
	
	/**
	 * A chosen area wins. Otherwise a non-empty area name creates a new Area under Earth, and an
	 * empty name puts the location directly under Earth.
	 */
	private Location createParent() {
		EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
		Location parent = area;
		if (parent == null) {
			if (!areaName.isEmpty()) {
				parent = EntityFactory.construct(LocationImpl.class, sh.getCup());
				parent.support(Capability.Feature.Area);
				parent.setName(areaName);
				LocationImpl.getEarth().appendChild(parent);
				elw.useLocation(parent);
			} else {
				parent = LocationImpl.getEarth();
			}
		}
		return parent;
	}

	@Override
	public String getLabel() {
		return common.T.T("Skapa plats");
	}

	@Override
	public void start() {}
	
	public Class<? extends Location> getLocationClass() {
		return locationClass;
	}
	
	public String getName() {
		return locationName;
	}
	
	public Location getLocation() {
		return location;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Nation getNation() {
		return nation;
	}

	public void setNation(Nation nation) {
		this.nation = nation;
	}

	public void setGeocodeResult(EntityAddressWrapper.GeocodeResult geo) {
		this.geo = geo;
	}
	
	public EntityAddressWrapper.GeocodeResult getGeocodeResult() {
		return geo;
	}
	
	/**
	 * Refreshes the settings chapter so its pages follow the new location type.
	 */
	public void setLocationClass(Class<? extends LocationImpl> clazz) {
		this.locationClass = clazz;
		if (getChapter(SettingsChapter.class) != null) {
			getChapter(SettingsChapter.class).refresh();
		}
	}
	
	public void setLocation(Location l) {
		this.location = l;
	}
	
	public void setLocationName(String name) {
		this.locationName = name;
	}
	
	public void setSearchTags(String tags) {
		this.searchTags = tags;
	}
	
	public void setArea(LocationImpl area) {
		this.area = area;
	}
	
	public void setAreaName(String name) {
		this.areaName = name;
	}
	
	public String getAreaName() {
		return areaName;
	}
	
	public String getSearchTags() {
		return searchTags;
	}
	
	
	public int getArenaCount() {
		return arenaCount;
	}
	
	/**
	 * Rebuilds the size pages to match the count; the size map is not cleared, but finish() reads
	 * only indices 0..arenaCount.
	 */
	public void setArenaCount(int count) {
		this.arenaCount = count;
		SettingsChapter sc = getChapter(SettingsChapter.class);
		if (count == 0) {
			sc.tearPages(1);
			sc.appendPages(new SizePage(this, 0));
		} else {
			sc.tearPages(1);
			// Inclusive bound: index 0 is the main arena plus one page per sub-arena, so a count
			// of 3 gives four pages.
			for (int i = 0; i <= count; i++) {
				sc.appendPages(new SizePage(this, i));
			}
		}
	}
	
	public void addSupportedSize(int index, Size s) {
		if (!sizes.containsKey(index)) {
			sizes.put(index, new ArrayList<Size>());
		}
		sizes.get(index).add(s);
	}
	
	public void removeSupportedSize(int index, Size s) {
		if (sizes.containsKey(index)) {
			sizes.get(index).remove(s);
		}
	}
	
	/**
	 * Returns the live stored list, or an immutable single-element list holding the sport's arena
	 * size when the index has no entry.
	 */
	public List<Size> getSupportedSizes(int index) {
		if (sizes.containsKey(index)) {
			return sizes.get(index);
		} else {
			return Collections.singletonList(sh.getSubCup().getSport().getArenaSize());
		}
	}

	public void setLodgingType(LodgingType type) {
		this.type = type;
	}
	
	public LodgingType getLodgingType() {
		return type;
	}

}
