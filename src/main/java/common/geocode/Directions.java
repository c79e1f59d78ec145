/*
 * Stores and reads driving and walking routes between pairs of locations in the rel_directions
 * table. The update methods first delete the rows touching the locations involved, then call
 * updateDirections(l1, l2) for each pair. That method sends two asynchronous Directions API
 * requests, and each callback inserts one row. The read methods either fetch one pair and mode, or
 * build a matrix for every location of a cup in which each stored route can be looked up in both
 * orders. The API context is created on first use from the googlemaps key and is shared by all
 * requests.
 */
package common.geocode;

import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.internal.PolylineEncoding;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import common.HashMatrix;
import common.PasswordManager;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;

public class Directions {
	/**
	 * Both ids must appear among location1Id and location2Id, so the pair matches whichever column
	 * order the row was stored in.
	 */
	@Cached(Taints.location)
	private static final Query query_getDirections = new Query(Directions.class, 0,
			"SELECT * FROM rel_directions WHERE %d IN (location1Id,location2Id) AND %d IN (Location1Id,location2Id) AND travelMode = '%s'");

	/**
	 * A row whose two ends both belong to the cup joins with two location rows, so it is returned
	 * twice; getCupDirections stores the same data again, which is harmless.
	 */
	@Cached(Taints.location)
	private static final Query query_getDirectionsByCup = new Query(Directions.class, 23457,
			"SELECT d.* FROM rel_directions AS d, locations AS l WHERE l.cupId = %d AND (l.id = d.location1Id OR l.id = d.location2Id)");

	/**
	 * Only locations that have at least one address row are returned.
	 */
	@Cached(Taints.location)
	private static final Query query_getLocationsByCup = new Query(Directions.class, 1235577,
			"SELECT l.* FROM entityView_locations AS l WHERE l.cupId = %d AND l.id IN (SELECT entityId FROM addresses WHERE entityId = l.id) ");

	/**
	 * The column order puts duration before distance; both callbacks pass their values in that
	 * order.
	 */
	@Taint(Taints.location)
	private static final Query query_setDirections = new Query(Directions.class, 1,
			"INSERT INTO rel_directions (location1Id, location2Id, travelMode, polyline, duration, distance, created) VALUES (%d, %d, '%s', '%s', %d, %d, %d)");

	/**
	 * Deletes every row in which the location is either end.
	 */
	@Taint(Taints.location)
	private static final Query query_clearDirections = new Query(Directions.class, 2, "DELETE FROM rel_directions WHERE %d IN (location1Id, location2Id)");
	
	private static GeoApiContext directions;
	
	/**
	 * Built once from the googlemaps key and then reused for every request.
	 */
	private static GeoApiContext directions() {
		if (directions == null) {
			String apikey = PasswordManager.get(PasswordManager.PasswordDomain.googlemaps).getPassword();
			directions = new GeoApiContext().setApiKey(apikey);
		}
		return directions;
	}

	/**
	 * Distance is in meters and duration in seconds, as read from the API leg before storing.
	 */
	public static class DirectionsData implements Serializable {
		private static final long serialVersionUID = -4150348617084592787L;
		public final long distance, duration;
		public final String polyline;

		public DirectionsData(long distance, long duration, String polyline) {
			this.distance = distance;
			this.duration = duration;
			this.polyline = polyline;
		}
	}

	/**
	 * Each row is stored under (l1, l2) and (l2, l1) with the same DirectionsData, so callers can
	 * look a pair up in either order. A cup with rows for DRIVING and WALKING between A and B
	 * yields two entries per direction.
	 */
	public static HashMatrix<Location, Location, Map<TravelMode, DirectionsData>> getCupDirections(Cup cup) {
		DataSet ds = query_getDirectionsByCup.runQuery(cup);
		HashMatrix<Location, Location, Map<TravelMode, DirectionsData>> directions = new HashMatrix<Location, Location, Map<TravelMode, DirectionsData>>();
		while (ds.next()) {
			int location1Id = ds.getInt("location1Id");
			int location2Id = ds.getInt("location2Id");
			Location l1 = EntityFactory.get(location1Id, LocationImpl.class);
			Location l2 = EntityFactory.get(location2Id, LocationImpl.class);
			// Both directions are created together, so checking one order is enough to know the
			// other exists.
			if (!directions.containsKey(l1, l2)) {
				directions.put(l1, l2, new HashMap<>());
				directions.put(l2, l1, new HashMap<>());
			}
			DirectionsData data = new DirectionsData(ds.getLong("distance"), ds.getLong("duration"), ds.getString("polyline"));
			// UNKNOWN is passed as the fallback for the stored travelMode text.
			TravelMode mode = ds.getEnum("travelMode", TravelMode.UNKNOWN);
			directions.get(l1, l2).put(mode, data);
			directions.get(l2, l1).put(mode, data);
		}
		return directions;
	}

	/**
	 * Returns the first matching row, or null when nothing is stored for that pair and mode.
	 */
	public static DirectionsData getDirections(Location l1, Location l2, TravelMode mode) {
		DataSet ds = query_getDirections.runQuery(l1, l2, mode.name());
		if (ds.next()) {
			return new DirectionsData(ds.getLong("distance"), ds.getLong("duration"), ds.getString("polyline"));
		}
		return null;
	}

	/**
	 * Clears all rows first, then visits each unordered pair once, because j starts at i + 1. For
	 * example, 4 locations give 6 pairs and 12 API requests. The callbacks run asynchronously, so
	 * rows may still be missing when this method returns.
	 */
	public static void updateDirectionsForCup(Cup cup) {
		List<Location> locations = query_getLocationsByCup.getEntities(Location.class, cup);
		for (Location l : locations)
			query_clearDirections.executeQuery(l);
		for (int i = 0; i < locations.size(); i++) {
			for (int j = i + 1; j < locations.size(); j++) {
				updateDirections(locations.get(i), locations.get(j));
			}
		}
	}

	/**
	 * Only rows touching the given location are cleared; routes between the other locations are
	 * left as they are.
	 */
	public static void updateDirections(Location location, List<Location> others) {
		query_clearDirections.executeQuery(location);
		for (Location other : others) {
			updateDirections(location, other);
		}
	}

	public static void updateDirections(Location location) {
		query_clearDirections.executeQuery(location);
		List<Location> locations = query_getLocationsByCup.getEntities(Location.class, location.getCup());
		// Removes the location itself so that no route from a location to itself is requested.
		locations.remove(location);
		updateDirections(location, locations);
	}

	/**
	 * Pairs where either side lacks an address are skipped. Otherwise one request is sent for
	 * DRIVING and one for WALKING, and each stores its own row with l1 as location1.
	 */
	public static void updateDirections(final Location l1, final Location l2) {
		EntityAddressWrapper eaw1 = new EntityAddressWrapper(l1);
		EntityAddressWrapper eaw2 = new EntityAddressWrapper(l2);
		if (!eaw1.hasAddress() || !eaw2.hasAddress())
			return;
		DirectionsApi.newRequest(directions()).mode(TravelMode.DRIVING).language("sv").origin(eaw1.getLatLng()).destination(eaw2.getLatLng())
				.setCallback(new PendingResult.Callback<DirectionsResult>() {
					@Override
					public void onResult(DirectionsResult result) {
						// Only the first route and its first leg are used; with one origin, one
						// destination and no waypoints, that leg covers the whole trip.
						DirectionsLeg leg = result.routes[0].legs[0];
						List<LatLng> path = new ArrayList<>();
						// The step polylines are decoded and joined in order, then encoded again
						// as a single polyline for the whole leg.
						for (DirectionsStep step : leg.steps) {
							path.addAll(step.polyline.decodePath());
						}
						String polyline = PolylineEncoding.encode(path.toArray(new LatLng[0]));
						long distance = leg.distance.inMeters;
						long duration = leg.duration.inSeconds;
						// The created column gets the current epoch milliseconds.
						query_setDirections.executeQuery(l1, l2, TravelMode.DRIVING.name(), polyline, duration, distance, System.currentTimeMillis());
					}

					@Override
					public void onFailure(Throwable e) {
						// A failure is only printed, and no row is stored, so this pair and mode
						// stay missing until the next update.
						System.err.println(e);
					}
				});
		DirectionsApi.newRequest(directions()).mode(TravelMode.WALKING).language("sv").origin(eaw1.getLatLng()).destination(eaw2.getLatLng())
				.setCallback(new PendingResult.Callback<DirectionsResult>() {
					@Override
					public void onResult(DirectionsResult result) {
						DirectionsLeg leg = result.routes[0].legs[0];
						List<LatLng> path = new ArrayList<>();
						for (DirectionsStep step : leg.steps) {
							path.addAll(step.polyline.decodePath());
						}
						String polyline = PolylineEncoding.encode(path.toArray(new LatLng[0]));
						long distance = leg.distance.inMeters;
						long duration = leg.duration.inSeconds;
						query_setDirections.executeQuery(l1, l2, TravelMode.WALKING.name(), polyline, duration, distance, System.currentTimeMillis());
					}

					@Override
					public void onFailure(Throwable e) {
						System.err.println(e);
					}
				});
	}
}
