/*
 * Models a public-transport station near a location, holding its coordinates and its latest
 * departures. Departures are kept as a JSON string in the stations row: setDepartures serialises
 * and writes them, then stamps departuresLastUpdated, and isStale tells callers when that stamp is
 * more than an hour old. Distance and bearing to the station's location are worked out from
 * latitude and longitude on a sphere, and they return -1 or null when the location has no address.
 */
package modules.common.impl;

import com.google.gson.Gson;

import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Location;
import modules.common.iface.Station;

import org.apache.commons.lang.StringUtils;

@Cached(Taints.transit)
@Taint(Taints.station)
@EntityTable("public.stations")
public class StationImpl extends EntityImpl implements Station {

	private static final long serialVersionUID = -1105758382715988876L;
	/**
	 * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
	 */
	private final static long STALETIME = 1000 * 60 * 60;

	@Cached(Taints.transit)
	private final static Query query_byLocation = new Query(StationImpl.class, 0, 
			"SELECT * FROM entityView_stations WHERE locationId = %d");

	public static List<Station> getByLocation(Location location) {
		return query_byLocation.getEntities(Station.class, location);
	}

	/**
	 * Gson maps these public fields to JSON keys of the same names, so renaming a field stops
	 * departures that are already stored from being read into it.
	 */
	public static class Departures implements Serializable {
		private static final long serialVersionUID = -7190963842959555638L;
		
		public List<DepartureLine> lines = new ArrayList<StationImpl.DepartureLine>();
	}

	public static class DepartureLine implements Serializable {
		private static final long serialVersionUID = 4693442223554799164L;
		public String                      direction;
		public Station.Transport           transport;
		public String                      number;
		public List<Long>                  times     = new ArrayList<Long>();
	}

	protected String name;
	private int resRobotId;
	private int locationId;
	private double lat;
	private double lng;
	private String transports;
	
	private String departures;
	private long departuresLastUpdated;

	public StationImpl(DataSet ds) {
		super(ds);
		this.name = ds.getString("name");
		this.resRobotId = ds.getInt("resRobotId");
		this.lat = ds.getDouble("lat");
		this.lng = ds.getDouble("lng");
		this.locationId = ds.getInt("locationId");
		this.transports = ds.getString("transports");
		this.departures = ds.getString("departures");
		this.departuresLastUpdated = ds.getLong("departuresLastUpdated");
	}

	@Override
	public Name getName() {
		CompositeName n = new CompositeName();
		n.add("name", name);
		return n;
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.easySet("name", name);
	}

	@Override
	public Location getLocation() {
		return LocationImpl.SQL.getEntity(this.locationId);
	}

	@Override
	public double getLatitude() {
		return lat;
	}

	@Override
	public double getLongitude() {
		return lng;
	}

	@Override
	public List<Transport> getTransports() {
		return null;
	}

	@Override
	public int getResRobotId() {
		return resRobotId;
	}

	@Override
	public int getDistance(EntityAddressWrapper eaw) {
		if(eaw.hasAddress()){
			double R = 6371000; // metres
			double latStation = Math.toRadians(this.lat);
			double latCustomer = Math.toRadians(eaw.getLatitude());
			double lngStation = Math.toRadians(this.lng);
			double lngCustomer = Math.toRadians(eaw.getLongitude());
			// The spherical law of cosines gives the central angle in radians, which multiplied by
			// R gives metres; two points on one meridian one degree apart give 0.017453 × 6371000
			// ≈ 111194 m after truncation to int.
			double value = Math.acos(Math.sin(latStation)*Math.sin(latCustomer)+Math.cos(latStation)*Math.cos(latCustomer)*Math.cos(lngStation - lngCustomer));

			return (int)(value*R);
		}
		// -1 marks a location without an address, so it cannot be confused with a real distance of
		// 0.
		return -1;
	}
	
	@Override
	public int getDistanceToLocation() {
		EntityAddressWrapper eaw = new EntityAddressWrapper(getLocation());
		return getDistance(eaw);
	}

	@Override
	public Departures getDepartures() {
		// Null or empty JSON means no departures have been stored, and this is reported as null
		// rather than as an empty Departures.
		if (StringUtils.isEmpty(departures)) return null;
		return new Gson().fromJson(this.departures, Departures.class);
	}

	@Override
	public void setDeparturesLastUpdated() {
		this.departuresLastUpdated = System.currentTimeMillis();
		// Building the cache key goes through getLocation().getCup(), so the station needs a
		// location that belongs to a cup.
		this.set("stations", "departuresLastUpdated", departuresLastUpdated, new CacheKey(getLocation().getCup().getId(), Taints.departure));
	}

	@Override
	public void setDepartures(Departures departures) {
		this.departures = new Gson().toJson(departures);
		this.set("stations", "departures", this.departures, new CacheKey(getLocation().getCup().getId(), Taints.departure));
		// Stamping after the write means a station counts as fresh only once the new departures
		// are saved.
		this.setDeparturesLastUpdated();
	}

	@Override
	public boolean isStale() {
		// A station that was never updated has a stamp of 0 and is stale; one updated at time T
		// turns stale once the clock passes T + 3,600,000.
		return departuresLastUpdated < System.currentTimeMillis() - STALETIME;
	}

	@Override
	public EntityAddressWrapper.Bearing getBearingToLocation() {
		EntityAddressWrapper eaw = new EntityAddressWrapper(getLocation());
		if (!eaw.hasAddress()) return null;
		// Initial great-circle bearing from the location to the station.
		double dLon = Math.toRadians(this.lng - eaw.getLongitude());
		double lat1 = Math.toRadians(eaw.getLatitude());
		double lat2 = Math.toRadians(this.lat);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1)*Math.sin(lat2) -
		        Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
		// atan2 yields a value from -π to π; adding 2π and taking the remainder maps it to the
		// range 0 up to 2π, so a station due west on the equator gives -π/2, which becomes 3π/2.
		double brng = (Math.atan2(y, x) + Math.PI * 2) % (Math.PI*2);

		return EntityAddressWrapper.Bearing.fromRad(brng);
	}
	
	public static void main(String[] args) {
		System.err.println(System.currentTimeMillis());
	}

}
