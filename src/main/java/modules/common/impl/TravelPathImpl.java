/*
 * Represents one directed travel path between two locations, built from a database row that holds
 * the start and end location ids and a distance. The static helpers run class-level queries to
 * fetch the paths for a cup, the paths leaving an area, or every location linked to an area in
 * either direction, and getPathMap groups a cup's paths by their starting location. Only ids are
 * stored, so each call to getFromArea or getToArea looks the location up again through
 * LocationImpl.SQL.
 */
package modules.common.impl;

import common.HashListMap;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.EntityTable;
import modules.common.iface.Location;
import modules.common.iface.TravelPath;
import modules.cup.iface.Cup;

@EntityTable("public.travelPaths")
@Cached(common.cache.Taints.location)
@Taint(common.cache.Taints.location)
public class TravelPathImpl extends EntityImpl implements TravelPath {
	private static final long serialVersionUID = 1781176739552767114L;
	
	@Filter("fromAreaId=%d")
	@Cached(common.cache.Taints.location)
	private final static Query getPaths	= new Query(TravelPathImpl.class, 0,	
		"SELECT tp.* FROM public.entityView_travelPaths AS tp, public.locations AS l" +
		" \tWHERE tp.toAreaId = l.id AND l.cupId = %d"
	);


	/**
	 * Sorting by start area, then end area, makes each list built by getPathMap come out ordered
	 * by destination id.
	 */
	@Cached(common.cache.Taints.location)
	private final static Query getPathsByCup	= new Query(TravelPathImpl.class, 1,	
		"SELECT tp.* FROM public.entityView_travelPaths AS tp, public.locations AS l" +
		" \tWHERE tp.toAreaId = l.id AND l.cupId = %d ORDER BY tp.fromAreaId, tp.toAreaId"
	);


	/**
	 * The placeholders are taken in the order cup, area, cup, area, matching getAllConnectedAreas.
	 * UNION drops duplicate rows, so a location linked in both directions is returned once.
	 */
	@Cached(common.cache.Taints.location)
	private final static Query getAllPaths	= new Query(TravelPathImpl.class, 2,	
		"(SELECT l.* FROM public.entityView_travelPaths AS tp, " +
		"\t\t\t\tpublic.entityView_locations AS l" +
		" \tWHERE tp.toAreaId = l.id AND l.cupId = %d AND tp.fromAreaId = %d)" +
		"UNION" +
		"(SELECT l.* FROM public.entityView_travelPaths AS tp, " +
		"\t\t\t\tpublic.entityView_locations AS l" +
		" \tWHERE tp.fromAreaId = l.id AND l.cupId = %d AND tp.toAreaId = %d)" 
		);

	
	private int fromAreaId;
	private int toAreaId;
	private int distance;
	
	public static List<TravelPath> getPathsFrom(Location area) {
		return getPaths.getEntities(TravelPath.class, area, area.getCup());
	}
	
	public static List<TravelPath> getPathsByCup(Cup cup) {
		return getPathsByCup.getEntities(TravelPath.class, cup);
	}
	
	/**
	 * The area itself is always added, so a location with no paths yields a one-element set. With
	 * paths A to B and C to A, the set for A is {A, B, C}.
	 */
	public static Set<Location> getAllConnectedAreas(Location area) {
		Set<Location> areas = new HashSet<Location>(getAllPaths.getEntities(Location.class, 
				area.getCup(), area, area.getCup(), area));
		
		areas.add(area);
		return areas;
	}
	
	
	/**
	 * Each path is filed under its starting location, which is looked up once per path.
	 */
	public static HashListMap<Location, TravelPath> getPathMap(Cup cup) {
		List<TravelPath> paths = getPathsByCup(cup);
		HashListMap<Location, TravelPath> map = new HashListMap<Location, TravelPath>();
		for (TravelPath p : paths) {
			map.add(p.getFromArea(), p);
		}
		return map;
	}
	
	
	/**
	 * The superclass reads the shared entity columns first; this constructor then reads the three
	 * path columns.
	 */
	public TravelPathImpl(DataSet rs) {
		super(rs);
		fromAreaId = rs.getInt("fromAreaId");
		toAreaId = rs.getInt("toAreaId");
		distance = rs.getInt("distance");
	}

	@Override
	public int getDistance() {
		return distance;
	}

	@Override
	public Location getFromArea() {
		return (Location) LocationImpl.SQL.getEntity(fromAreaId);
	}

	@Override
	public Location getToArea() {
		return (Location) LocationImpl.SQL.getEntity(toAreaId);
	}

	/**
	 * The name is built from name holders over the ids, so neither location is loaded while the
	 * name is being assembled.
	 */
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("from", NameHolder.entity(LocationImpl.SQL, fromAreaId));
		name.add("to", NameHolder.entity(LocationImpl.SQL, toAreaId));
		return name;
	}



}
