/*
 * Wraps a location row from public.locations joined with its entity row, placed in a nested-set
 * tree where each node's lft/rgt interval encloses those of its descendants, grouped per cup, with
 * cup id 0 treated as the earth root. All SQL lives in static Query objects: reads are annotated
 * as cached under the location taint, and writes (appendChild, addCapability, removeCapability)
 * are annotated as tainting it. Instance methods pass this location, its cup and often an edition
 * into those queries to walk the tree (parent, children, containment, area lookup). They also
 * attach and detach capabilities, the features such as Arena, Lodging or Area that a location
 * offers. getName assembles a composite name whose parts are mostly computed lazily from the tree
 * and capabilities.
 */
package modules.common.impl;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.Restaurant;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.regman.TravelCenter;
import modules.regman.impl.TravelCenterImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

@EntityTable(value = "public.locations")
@Taint(Taints.location)
@Cached(Taints.location)
public class LocationImpl extends EntityImpl implements Location {

	private static final long	serialVersionUID	= -5012678773710706006L;

	/*******************************
	 * public.locations
	 */
	public static Query					SQL					= new Query(
																			LocationImpl.class,
																			0,
																			"SELECT * FROM public.entities AS e, public.locations AS l WHERE e.id = l.id AND e.id = %d ");

	/**
	 * Direct children of one parent id, with arena rank/quality and lodging type left-joined, so
	 * children that are neither still come back with those columns null; ordered by lft, which is
	 * tree order.
	 */
	@Cached(Taints.location)
	protected static Query				getChildrenFast		= new Query(
																			LocationImpl.class,
																			123499551,
																			"SELECT child.*, arenas.rank, arenas.quality, lodgings.lodgingType FROM public.locations AS child\n\tLEFT JOIN sched.arenas ON (arenas.id = child.id) \tLEFT JOIN lodging.lodgings ON (lodgings.id = child.id)WHERE parentId = %d \n\tORDER BY child.lft");

	/**
	 * Children linked to a given edition within one cup, narrowed to one parent by the parentId
	 * filter; the first argument passed by callers is that parent id, then edition, then cup,
	 * ordered by name then lft.
	 */
	@Filter("parentId=%d")
	@Cached(Taints.location)
	protected static Query				getChildrenByEditionFast	= new Query(
																			LocationImpl.class,
																			89932429,
																			"SELECT child.*, arenas.rank, arenas.quality, lodgings.lodgingType, travelCenters.arrivalMethods \t\t\t\tFROM cm.rel_editionLocations AS el,\t\t\t\t\t\tpublic.locations AS child\tLEFT JOIN sched.arenas ON (arenas.id = child.id) \tLEFT JOIN lodging.lodgings ON (lodgings.id = child.id)\tLEFT JOIN regman.travelCenters ON (travelCenters.id = child.id)\tWHERE el.editionId = %d\tAND el.locationId = child.id\tAND child.cupId = %d\tORDER BY child.name, child.lft");

	@Filter("parentId=%d")
	@Cached(Taints.location)
	protected static Query				getChildrenByEditionAndClassFast	= new Query(
																					LocationImpl.class,
																					1992593,
																					"SELECT  child.*, arenas.rank, arenas.quality, lodgings.lodgingType, travelCenters.arrivalMethods \t\t\t\tFROM cm.rel_editionLocations AS el,\t\t\t\t\t\tpublic.locations AS child\tLEFT JOIN sched.arenas ON (arenas.id = child.id) \tLEFT JOIN lodging.lodgings ON (lodgings.id = child.id)\tLEFT JOIN regman.travelCenters ON (travelCenters.id = child.id)\tWHERE el.editionId = %d\tAND el.locationId = child.id\tAND child.cupId = %d\tAND child.class = %d\tORDER BY child.name, child.lft");

	/**
	 * A node lies inside an ancestor when its lft falls between the ancestor's lft and rgt;
	 * sorting ancestors by lft descending puts the innermost enclosing node, the immediate parent,
	 * first. The SQL is bound only to the cup, and the lid column is what the filter matches the
	 * node id against.
	 */
	@Prepare
	@Filter("lid=%d")
	@Cached(Taints.location)
	private static Query				getParent			= new Query(
																			LocationImpl.class,
																			3234686,
																			"SELECT node.id AS lid, parent.*\n\tFROM public.locations AS node, public.entityView_locations AS parent\n\tWHERE node.lft BETWEEN parent.lft AND parent.rgt \n\t\tAND node.id != parent.id \n\t\tAND (node.cupId = parent.cupId OR parent.cupId IS NULL)\t\tAND node.cupId = %d\n\tORDER BY parent.lft DESC\n");

	/**
	 * Containment holds when l2's interval lies inside l1's, inclusive, so a location contains
	 * itself; an l1 with no cup, such as the root, contains every location of the cup.
	 */
	@Filter({ "lid=%d", "l2id=%d" })
	@Cached(Taints.location)
	private static Query				contains			= new Query(
																			LocationImpl.class,
																			41,
																			"SELECT l1.id AS lid, l2.id AS l2id FROM public.locations AS l1, public.locations AS l2\n\tWHERE \n\t\tl2.lft >= l1.lft AND\n\t\tl2.rgt <= l1.rgt AND\t\tl2.cupId = %d AND \t\t(l1.cupId IS NULL OR l1.cupId = l2.cupId)\n");

	/**
	 * The root is the single node whose lft is 0; it is cached under the persistent taint rather
	 * than the location one.
	 */
	@Cached(Taints.persistant)
	private static final Query			getEarth			= new Query(
																			LocationImpl.class,
																			5,
																			"SELECT * FROM public.entityView_locations WHERE lft = 0\n");

	@Taint(Taints.location)
	private static final Query			appendChild			= new Query(
																			LocationImpl.class,
																			6,
																			"SELECT appendChild(0, %d, %d)\n");

	@Taint(Taints.location)
	public static Query					addCapability		= new Query(
																			LocationImpl.class,
																			7,
																			"SELECT public.addLocationCapability(0,%d,%d);\n");

	@Taint(Taints.location)
	public static Query					removeCapability	= new Query(
																			LocationImpl.class,
																			8,
																			"SELECT public.removeLocationCapability(0,%d,%d);\n");

	/**
	 * Lists the ids of locations in a cup that hold a capability of the given feature; the feature
	 * fills the quoted %s as text, and exist() is then checked against one location id through the
	 * filter.
	 */
	@Filter("locationId = %d")
	@Cached(Taints.location)
	public static Query					supportsFeature		= new Query(
																			LocationImpl.class,
																			9,
																			"SELECT DISTINCT lc.locationId FROM locations AS l,  rel_locationCapabilities AS lc, capabilities AS c\n\t\tWHERE lc.capabilityId = c.id AND c.feature = '%s' AND lc.locationId = l.id AND l.cupId = %d\n");

	@Cached(Taints.location)
	@Filter("locationId=%d")
	public static Query					getCapabilities		= new Query(
																			LocationImpl.class,
																			10,
																			"SELECT lc.locationId, s.* FROM public.entityView_capabilities AS s,\n       public.rel_locationCapabilities AS lc, public.locations AS l\n   WHERE s.id = lc.capabilityId \n       AND s.feature = '%s'\t\tAND lc.locationId = l.id\t\tAND l.cupId = %d\n");

	@Cached(Taints.location)
	private static Query				getCapabilities2	= new Query(
																			LocationImpl.class,
																			11,
																			"SELECT s.* FROM public.entityView_capabilities AS s,\n       public.rel_locationCapabilities AS lc\n   WHERE s.id = lc.capabilityId \n       AND lc.locationId = %d\n");

	/**
	 * Every location of a cup having a capability of the given feature, DISTINCT so a location
	 * with several such capabilities appears once.
	 */
	@Cached(Taints.location)
	public static final Query			getLocationsByCupAndFeature	= new Query(
																			LocationImpl.class,
																			12,
																			"SELECT DISTINCT l.* FROM entityView_locations AS l,\n               rel_locationCapabilities AS lc,\n               capabilities AS c\n       WHERE l.id = lc.locationId AND\n             l.cupId = %d AND\n             lc.capabilityId = c.id AND\n             c.feature = '%s'\n");
	@Cached(Taints.location)
	public final static Query			getLocationsByEdition		= new Query(
																			LocationImpl.class,
																			13,
																			"SELECT loc.* FROM entityView_locations AS loc, cm.rel_editionLocations AS rel WHERE rel.editionId = %d AND rel.locationId = loc.id");

	/**
	 * The guard "0 = %d OR (count) > 0" lets callers switch off the descendant test: binding 0
	 * makes it true for every row, while binding a class keeps only locations that have at least
	 * one descendant of that class in the same cup and edition.
	 */
	@Cached(Taints.location)
	private final static Query			getLocationsByEditionFeature	= new Query(
																				LocationImpl.class,
																				14999,
																				"SELECT l.* FROM entityView_locations AS l,\n               rel_locationCapabilities AS lc,\n               cm.rel_editionLocations AS rel,\n               capabilities AS c\n       WHERE l.id = lc.locationId AND\n             l.id = rel.locationId AND\n             rel.editionId = %d AND\n             lc.capabilityId = c.id AND\n             c.feature = '%s' AND (\t\t\t  \t\t0 = %d OR \t\t\t\t\t(SELECT count(*) \t\t\t\t\t\tFROM locations AS ch, cm.rel_editionLocations AS crel \t\t\t\t\t\tWHERE ch.lft BETWEEN l.lft AND l.rgt \t\t\t\t\t\t\tAND class=%d \t\t\t\t\t\t\tAND ch.id!=l.id \t\t\t\t\t\t\tAND ch.cupId=l.cupId\t\t\t\t\t\t\tAND crel.locationId = ch.id AND crel.editionId = rel.editionId) > 0\t\t\t\t)\t\tORDER BY l.name");

	@Cached(Taints.location)
	private final static Query	getLocationsByEditionSubcupFeature	= new Query(
																							LocationImpl.class,
																							1495599,
																							"SELECT l.* FROM entityView_locations AS l,\n               rel_locationCapabilities AS lc,\n               cm.rel_editionLocations AS rel,\n               capabilities AS c\n       WHERE l.id = lc.locationId AND\n             l.id = rel.locationId AND\n             rel.editionId = %d AND\n             lc.capabilityId = c.id AND\n             c.feature = '%s' AND (\t\t\t  \t\t0 = %d OR \t\t\t\t\t(SELECT count(*) \t\t\t\t\t\tFROM locations AS ch, cm.rel_editionLocations AS crel \t\t\t\t\t\tWHERE ch.lft BETWEEN l.lft AND l.rgt \t\t\t\t\t\t\tAND class=%d \t\t\t\t\t\t\tAND ch.id!=l.id \t\t\t\t\t\t\tAND ch.cupId=l.cupId\t\t\t\t\t\t\tAND crel.locationId = ch.id AND crel.editionId = rel.editionId) > 0\t\t\t\t)\t\tORDER BY l.name");

	/**
	 * Chooses the child class implied by the feature: Arena, Restaurant, Lodging and TravelCenter
	 * map to their implementation classes, any other feature maps to none; the feature's enum text
	 * fills '%s'.
	 */
	public final static List<Location> getLocationsByEditionFeature(Edition ed, Capability.Feature f) {

		Class cl = null;
		if (f == Capability.Feature.Arena) {
			cl = ArenaImpl.class;
		}

		if (f == Capability.Feature.Restaurant) {
			cl = RestaurantImpl.class;
		}

		if (f == Capability.Feature.Lodging) {
			cl = LodgingImpl.class;
		}

		if (f == Capability.Feature.TravelCenter) {
			cl = TravelCenterImpl.class;
		}

		// With no class, 0 is bound to both placeholders so 0 = 0 holds and every edition location
		// with the feature is returned, ordered by name.
		if (cl == null) {
			return getLocationsByEditionFeature.getEntities(Location.class, ed, f + "", 0, 0);
		}

		// The class fills both placeholders: the guard and the class compared in the descendant
		// count. Example: Feature.Lodging returns only areas with a LodgingImpl descendant tied to
		// the same edition.
		return getLocationsByEditionFeature.getEntities(Location.class, ed, f + "", cl, cl);
	}

	/**
	 * Maps features to implementation classes in the same order as the edition-only variant and
	 * runs the same SQL text.
	 */
	public final static List<Location> getLocationsByEditionSubcupFeature(Edition ed, SubCup sc, Capability.Feature f) {

		Class cl = null;
		if (f == Capability.Feature.Arena) {
			cl = ArenaImpl.class;
		}

		if (f == Capability.Feature.Restaurant) {
			cl = RestaurantImpl.class;
		}

		if (f == Capability.Feature.Lodging) {
			cl = LodgingImpl.class;
		}

		if (f == Capability.Feature.TravelCenter) {
			cl = TravelCenterImpl.class;
		}

		if (cl == null) {
			return getLocationsByEditionSubcupFeature.getEntities(Location.class, ed, f + "", 0, 0);
		}

		return getLocationsByEditionSubcupFeature.getEntities(Location.class, ed, f + "", cl, cl);
	}

	/**
	 * Locations of one cup and class that carry no Area capability, sorted by name.
	 */
	@Cached(Taints.location)
	public final static Query	getLocationsByCup						= new Query(
																					LocationImpl.class,
																					16,
																					"SELECT l.* FROM entityView_locations AS l\n       WHERE l.cupId = %d AND l.class=%d AND\t\t\t l.id NOT IN(\t\tSELECT  lc.locationId FROM               rel_locationCapabilities AS lc,\n               capabilities AS c\n       \tWHERE lc.capabilityId = c.id AND\n             \t  c.feature = 'Area')  ORDER by name");

	@Cached(Taints.location)
	protected static Query	getChildrenByClass						= new Query(
																					LocationImpl.class,
																					321911956,
																					"SELECT child.*, arenas.rank, arenas.quality, lodgings.lodgingType FROM public.locations AS child\nLEFT JOIN sched.arenas ON (arenas.id = child.id) LEFT JOIN lodging.lodgings ON (lodgings.id = child.id)WHERE child.class = %d AND\tchild.parentId = %d AND child.cupId = %d \n\tORDER BY child.lft");

	/**
	 * Locations of a class whose lft lies in a given range and that are linked to an edition; the
	 * BETWEEN is inclusive, so the node owning the range is itself counted when its class matches.
	 */
	@Cached(Taints.location)
	protected static Query	getDescendentsByClass					= new Query(
																					LocationImpl.class,
																					123123,
																					"SELECT child.*, arenas.rank, arenas.quality, lodgings.lodgingType FROM public.entityView_locations AS child\nLEFT JOIN sched.arenas ON (arenas.id = child.id) LEFT JOIN lodging.lodgings ON (lodgings.id = child.id)WHERE child.class = %d\tAND child.lft BETWEEN %d AND %d\tAND child.id IN (SELECT locationId FROM cm.rel_editionLocations WHERE editionId = %d) \n\tORDER BY child.lft");
	/**
	 * Highest and lowest arena quality inside an lft..rgt range of one cup; COALESCE yields 3 for
	 * both when no arena lies in the range.
	 */
	@Cached(Taints.location)
	protected static Query	getQuality						= new Query(
																					LocationImpl.class,
																					7896879,
																					"SELECT COALESCE(max(child.quality),3) AS max, COALESCE(min(child.quality),3) AS min FROM sched.entityView_arenas AS child\n\tWHERE child.lft BETWEEN %d AND %d\tAND child.cupId = %d");

	public static Location getEarth() {
		return getEarth.getEntity();
	}

	@Cached(Taints.location)
	private final static Query	getAreas	= new Query(
															LocationImpl.class,
															2348926,
															"SELECT l.* FROM entityView_locations AS l, rel_locationCapabilities AS lf, capabilities AS c\n\tWHERE l.cupId = %d AND\n\t\tl.id = lf.locationId AND\n\t\tlf.capabilityId = c.id AND\n\t\tc.feature = '%s'\n \tORDER BY l.name");

	/**
	 * The areas come sorted by name and the earth root is appended after them, so it is always
	 * last.
	 */
	public static final List<Location> getAreas(Cup cup) {

		final List<Location> areas = getAreas.getEntities(Location.class, cup, Capability.Feature.Area);
		areas.add(getEarth());
		return areas;
	}

	/**
	 * Own display name; an empty string makes getName take its parts from the parent's name.
	 */
	protected String							name;
	/**
	 * Cup that owns this location; 0 marks the earth root, for which getChildren and remove throw
	 * and contains always answers true.
	 */
	protected int								cupId;
	/**
	 * Left bound of this node's nested-set interval; every descendant's lft falls between this and
	 * rgt.
	 */
	private int									lft;
	private int									rgt;

	/**
	 * Epoch milliseconds written by setStationsLastUpdated, which may lie up to 30 days ahead of
	 * the write time.
	 */
	private long								stationsLastUpdated;

	private int									parentId;

	public LocationImpl(DataSet ds) {
		super(ds);

		name = ds.getString("name");
		cupId = ds.getInt("cupId");
		lft = ds.getInt("lft");
		rgt = ds.getInt("rgt");
		parentId = ds.getInt("parentId");

		stationsLastUpdated = ds.getLong("stationsLastUpdated");
	}

	/**
	 * Builds a CompositeName in which most parts are holders evaluated on demand, so area,
	 * quality, lodging type and phone cost database work only when a format asks for them. The
	 * cup's formats are applied when the cup exists.
	 */
	@Override
	public Name getName() {

		CompositeName n = new CompositeName();


		n.add("area", new NameHolder() {
			@Override
			public Name get() {
				return getArea().getName();
			}
		});

		n.add("name", name);

		n.add("location.name", new NameValueHolder() {
			@Override
			public String get() {
				return getLocation().getName().get("name");
			}
		});

		// For an unnamed location with a parent, n is swapped for a name built from the parent's,
		// so the area, name and location.name entries added above are dropped and only the parts
		// added below sit on top of the parent's parts.
		if(name.equals("") && getParent() != null) {
			n = new CompositeName(getParent().getName());
		}

		n.add("id", id);

		n.add("lft", new NameValueHolder() {
			@Override
			public String get() {
				return ""+lft;
			}
		});

		n.add("phoneNr", new NameValueHolder() {
			@Override
			public String get() {

				Setting s = getLocation().getSetting("phone");
				if (s.hasValue()) {
					return s.get();
				}
				return "-";
			}
		});

		n.add("area", new NameHolder() {
			@Override
			public Name get() {
				if (getArea() != null) {
					return getArea().getName();
				}
				return null;
			}
		});


		n.add("quality", new NameValueHolder() {
			@Override
			public String get() {
				// Aggregates arena quality over this node's whole interval, so an area reports the
				// spread of all arenas beneath it.
				DataSet ds = getQuality.runQuery(lft, rgt, cupId);

				String quality = "";
				if (ds.next()) {
					// Example: min 2 and max 4 give toQuality(2) + " ... " + toQuality(4); equal
					// values print once, which includes the no-arena case where both default to 3.
					if (ds.getInt("min") != ds.getInt("max")) {
						quality = ArenaImpl.toQuality(ds.getInt("min")) + " ... " + ArenaImpl.toQuality(ds.getInt("max"));
					} else {
						quality = ArenaImpl.toQuality(ds.getInt("min"));
					}
				}
				// Only an empty result set leaves quality empty, and that is reported as null.
				return quality.isEmpty() ? null : quality;
			}
		});

		n.add("lodgingType", new NameHolder() {
			@Override
			public Name get() {
				// Children come back in lft order, so the type shown is that of the first lodging
				// child; with no lodging child the part is null.
				List<LodgingImpl> lodgings = getChildren(LodgingImpl.class);
				if (lodgings.size() > 0) {
					Lodging lodging = lodgings.get(0);
					return lodging.getLodgingType().getName();
				}
				return null;
			}
		});

		if(getCup()!=null) {
			return n.setFormats(getCup().getFormats());
		} else {
			return n;
		}

	}

	/**
	 * Besides writing the column, clears the persistent and web cache keys of this location's cup
	 * across the cache manager.
	 */
	@Override
	public void setName(String name) {
		this.name = name;
		set("public.locations", "name", name);
		CacheManager.me().broadcastClear(new CacheKey(cupId, Taints.persistant, cupId));
		CacheManager.me().broadcastClear(new CacheKey(cupId, Taints.web, cupId));

	}

	@Override
	public Cup getCup() {
		return CupImpl.SQL.getEntity(cupId);
	}

	@Override
	public void setCup(Cup cup) {
		this.cupId = cup.getId();
		set("public.locations", "cupId", cupId);
	}

	@Override
	public boolean supports(Capability capability) {
		return supports(Collections.singleton(capability));
	}

	/**
	 * Every requested capability must be matched by at least one of this location's capabilities
	 * of the same feature; one unmatched request gives false at once, and an empty collection
	 * gives true.
	 */
	@Override
	public boolean supports(Collection<? extends Capability> caps) {
		for (final Capability capability : caps) {
			boolean found = false;

			for (final Capability c : getCapabilities(Capability.class, capability.getFeature())) {
				if (c.supports(capability)) {
					found = true;
				}
			}

			if (!found) {
				return false;
			}
		}
		return true;

	}

	/**
	 * Reads this location's capabilities of one feature; the query spans the whole cup and is
	 * narrowed to this location by the locationId filter.
	 */
	protected <T extends Capability> List<T> getCapabilities(Class<T> clazz, Capability.Feature feature) {
		return getCapabilities.getEntities(clazz, this, feature, cupId);
	}

	@Override
	public <T extends Capability> List<T> getCapabilities() {
		return Util.convertList(getCapabilities2.getEntities(Capability.class, this));
	}

	/**
	 * An earth location (cupId 0) answers true without querying; otherwise the argument is tested
	 * to lie within this node's interval inside the cup.
	 */
	@Override
	public boolean contains(Location l) {
		if (cupId == 0) {
			return true;
		}
		return contains.exist(id, l, cupId);
	}

	/**
	 * Refuses the earth root; any other location gets its direct children in lft order.
	 */
	@Override
	public List<Location> getChildren() {
		if (cupId == 0) {
			throw new RuntimeException("Cannot ask for all children to earth!");
		}
		return getChildrenFast.getEntities(Location.class, id);
	}

	@Override
	public List<Location> getChildren(Cup cup) {
		return getChildrenFast.getEntities(Location.class, id);
	}

	@Override
	public List<Location> getChildren(Edition edition) {
		final List<Location> locations = getChildrenByEditionFast.getEntities(Location.class, id, edition, edition
				.getCup());
		return locations;
	}

	/**
	 * Same edition-scoped lookup as above, additionally bound to the class so only children of
	 * that type are returned, typed as the requested class.
	 */
	@Override
	public <T extends LocationImpl> List<T> getChildren(Class<T> clazz, Edition e) {
		final List<T> locations = getChildrenByEditionAndClassFast.getEntities(clazz, id, e, e.getCup(), clazz);
		return locations;
	}

	/**
	 * Passes this id for the lid filter and cupId for the SQL; the innermost enclosing node comes
	 * back, or null at the top.
	 */
	@Override
	public Location getParent() {
		return getParent.getEntity(id, cupId);
	}

	@Override
	public void scheduleEntity(Entity e, Date time, int index) {
	}

	@Override
	public void unscheduleEntity(Entity e) {

	}

	/**
	 * Links the child first, then records the matching feature on this location; the else-if chain
	 * means only the first matching type adds a feature, and an arena appended under an arena adds
	 * nothing.
	 */
	@Override
	public void appendChild(Location loc) {
		appendChild.runQuery(this, loc);

		if (loc instanceof Arena && !(this instanceof Arena)) {
			support(Capability.Feature.Arena);
		} else if (loc instanceof Lodging) {
			support(Capability.Feature.Lodging);
		} else if (loc instanceof Restaurant) {
			support(Capability.Feature.Restaurant);
		} else if (loc instanceof TravelCenter) {
			support(Capability.Feature.TravelCenter);
		}
	}

	@Override
	public boolean supportsFeature(Capability.Feature feature) {
		return supportsFeature.exist(this, feature, cupId);
	}

	/**
	 * Constructs and links a new capability only when this location lacks the feature, so repeated
	 * calls do not stack duplicate links.
	 */
	@Override
	public void support(Capability.Feature feature) {
		if (!supportsFeature(feature)) {
			support(EntityFactory.construct(CapabilityImpl.class, feature));
		}
	}

	public void support(Capability capability) {
		addCapability.runQuery(this, capability);
	}

	/**
	 * Unlinks each of this location's capabilities of the feature; for features allowing multiple
	 * capabilities the capability entity is also removed after unlinking.
	 */
	@Override
	public void unsupport(Capability.Feature feature) {
		for (final Capability c : getCapabilities(Capability.class, feature)) {
			removeCapability.runQuery(this, c);
			if (feature.isMultiple()) {
				c.remove();// XXX Is this the correct way to cleanup?
			}
		}
	}

	/**
	 * Climbs parents until a location carrying the Area feature is found. Example: a hotel under
	 * an Area-tagged city yields the city. With no Area on the way up, the topmost reachable
	 * ancestor is returned.
	 */
	@Override
	public Location getArea() {
		if (supportsFeature(Capability.Feature.Area)) {
			return this;
		} else {
			final Location parent = getParent();
			if (parent != null) {
				return parent.getArea();
			}
		}
		return this;
	}

	/**
	 * Removing the earth root (cupId 0) is refused with an exception before the entity removal
	 * runs.
	 */
	@Override
	public void remove() {
		if (cupId == 0) {
			throw new RuntimeException();
		}
		super.remove();
	}

	@Override
	public Location getLocation() {
		return this;
	}

	@Override
	public <T extends LocationImpl> List<T> getChildren(Class<T> clazz) {
		return getChildrenByClass.getEntities(clazz, clazz, this, cupId);
	}

	/**
	 * True when at least one location of the class lies in this node's inclusive lft..rgt range
	 * and is linked to the edition.
	 */
	@Override
	public <T extends LocationImpl> boolean hasDescendantWithClass(Class<T> clazz, Edition e) {
		return getDescendentsByClass.getEntities(clazz, clazz, lft, rgt, e).size() > 0;
	}

	@Override
	public int getRgt() {
		return rgt;
	}

	@Override
	public int getLft() {
		return lft;
	}

	/**
	 * The window is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, built from long literals because
	 * that value exceeds Integer.MAX_VALUE; the sum is stored and written to the locations column.
	 */
	@Override
	public void setStationsLastUpdated() {
		// random offset of up to 30 days
		stationsLastUpdated = System.currentTimeMillis() + (long)(Math.random() * (30L * 24L * 60L * 60L * 1000L));
		set("locations", "stationsLastUpdated", stationsLastUpdated);
	}

	/**
	 * Prints one sample offset in the same 30-day window and the date it lands on.
	 */
	public static void main(String[] args) {
		long offset =  (long) (Math.random() * (30L * 24L * 60L * 60L * 1000L));
		long t = System.currentTimeMillis() +offset ;
		System.out.println(offset+" --- "+new Date(t));
	}
}
