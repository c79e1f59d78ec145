/*
 * Reads and writes travel paths between locations held in public.rel_travelPaths. getPaths joins
 * each path to its destination location within the sender's cup and narrows rows by origin through
 * its fromAreaId filter. Distance lookups filter that row set to one origin and destination, while
 * removePath and setPath call database functions and are annotated as tainting the location cache.
 */
package modules.common.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;
import db.QueryFilter;

import java.util.List;

import modules.common.iface.Location;

public class LocationPaths{
	
	@Filter("fromAreaId")
	@Cached(Taints.location)
	private final static Query getPaths = new Query(LocationPaths.class, 0, "SELECT * FROM public.rel_travelPaths AS tp, public.entityView_locations AS l " + "\tWHERE tp.toAreaId = l.id AND l.cupId = %d");

	@Taint(Taints.location)
	private final static Query removePath = new Query(LocationPaths.class, 1, "SELECT public.remove_travelPath(0,%d,%d)");

	@Taint(Taints.location)
	private final static Query setPath = new Query(LocationPaths.class, 2, "SELECT public.set_travelPath(0,%d,%d,%d)");

	public static List<Location> getPathsFrom(Location location) {
		return getPaths.getEntities(Location.class, location, location.getCup());
	}

	/**
	 * Filters the cup's path rows to fromAreaId = from and toAreaId = to, compared as strings; the
	 * first row's distance is returned, or -1 when no row matches.
	 */
	public static int getPathDistance(Location from, Location to) {
		DataSet ds = getPaths.runQuery(from, from.getCup());
		ds.filter(new QueryFilter("fromAreaId", "" + from.getId()), new QueryFilter("toAreaId", "" + to.getId()));
		if(ds.next()) {
			return ds.getInt("distance");
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Relies on -1 meaning no path, so a stored distance of 0 still counts as a path.
	 */
	public static boolean hasPath(Location from, Location to) {
		return getPathDistance(from, to) > -1;
	}

	public static void removePath(Location from, Location to) {
		removePath.runQuery(from,to);
	}
	
	public static void setPath(Location from, Location to, int distance) {
		setPath.runQuery(from,to, distance);
	}
}
