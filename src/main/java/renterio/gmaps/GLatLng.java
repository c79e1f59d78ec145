/*
 * Holds a latitude/longitude pair and formats it as a Google Maps JavaScript constructor or as a
 * comma-separated URL value. It also converts between degrees and Mercator pixel units computed at
 * one base scale, which getX, getY and move shift by 21 − zoom for a given zoom level.
 */
package renterio.gmaps;

import common.Tuple;

import modules.common.iface.Entity;
import modules.common.impl.EntityAddressWrapper;

public class GLatLng {

	private double lat;
	private double lng;
	
	private final static double OFFSET = 268435456; 
	/**
	 * RADIUS is OFFSET/π, so longitude 0 maps to OFFSET, 180 maps to 2·OFFSET and −180 maps to 0.
	 */
	private final static double RADIUS = OFFSET / Math.PI; 

	private static final double TO_RAD = Math.PI / 180.0;
	private static final double FROM_RAD = 180.0 / Math.PI;
	
	public GLatLng(double latitude, double longitude) {
		this.lat = latitude;
		this.lng = longitude;
	}
	
	public GLatLng(Entity entity) {
		EntityAddressWrapper eaw = new EntityAddressWrapper(entity);
		this.lat = eaw.getLatitude();
		this.lng = eaw.getLongitude();
	}

	public GLatLng(EntityAddressWrapper.GeocodeResult geo) {
		this.lat = geo.latitude;
		this.lng = geo.longitude;
	}

	public GLatLng(Tuple<Double, Double> value) {
		this.lat = value.getFirst();
		this.lng = value.getSecond();
	}

	public String toString() {
		return "new google.maps.LatLng("+lat+","+lng+")";
	}
	
	public String toUrl() {
		return lat+","+lng;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lng;
	}
	
	
	public GLatLng move(double lat, double lng) {
		return new GLatLng(this.lat+lat, this.lng+lng);
	}

	/**
	 * Pixel offsets at the given zoom are scaled by 2^(21 − zoom) into base units, added, then
	 * projected back to degrees. At zoom 20, for example, x = 3 moves 6 base units east.
	 */
	public GLatLng move(int x, int y, int zoom) {

		double lat = 0;
		double lng = 0;

		lng = XToL(LToX(this.lng) + (x << (21 - zoom)));
		lat = YToL(LToY(this.lat) + (y << (21 - zoom)));
		
		return new GLatLng(lat, lng);
		
	}
	
	private static double LToX(double lng) {
	      return Math.round(OFFSET + RADIUS * lng * TO_RAD);
	}

	/**
	 * Mercator y grows southward: the equator maps to OFFSET and northern latitudes map to smaller
	 * values.
	 */
	private static double LToY(double lat) {
		return Math.round(OFFSET - RADIUS *
	         Math.log((1 + Math.sin(lat * TO_RAD)) / 
	         (1 - Math.sin(lat * TO_RAD))) / 2);
	}

	private static double XToL(double x) {
	      return (Math.round(x) - OFFSET) / RADIUS * FROM_RAD;
	}

	private static double YToL(double y) {
	      return (Math.PI/2 - 2 * Math.atan(Math.exp((Math.round(y) - OFFSET) / RADIUS))) * FROM_RAD;
	}

	/**
	 * The cast binds before the shift, so the rounded base value is truncated to int and then
	 * divided by 2^(21 − zoom).
	 */
	public int getY(int zoom) {
		return (int)LToY(lat)>>(21-zoom);
	}
	
	public int getX(int zoom) {
		return (int)LToX(lng)>>(21-zoom);
	}
	
	public Tuple<Double, Double> getLatLng() {
		return Tuple.create(lat, lng);
	}
}
