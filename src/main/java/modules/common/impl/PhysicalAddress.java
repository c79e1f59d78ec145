/*
 * Abstract address with coordinates that gives the great-circle distance to another address and a
 * composite name built from the subclass's getters.
 */
package modules.common.impl;

import common.name.composite.CompositeName;

import modules.common.iface.Nation;

public abstract class PhysicalAddress {
	public abstract String getStreet();
	public abstract String getPostal();
	public abstract String getCity();
	public abstract Nation getNation();
	public abstract double getLongitude();
	public abstract double getLatitude();
	
	/**
	 * Uses the spherical law of cosines and returns meters. The cosine is clamped to [-1, 1]
	 * because rounding can push it just outside that range, where acos returns NaN. Identical
	 * points give 0.
	 */
	public double getDistance(PhysicalAddress other) {
		double R = 6371e3; // radius of the earth in meters.
		double value = Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(Math.toRadians(getLatitude())) * Math.sin(Math.toRadians(other.getLatitude())) + Math.cos(Math.toRadians(getLatitude())) * Math.cos(Math.toRadians(other.getLatitude())) * Math.cos(Math.toRadians(getLongitude() - other.getLongitude())))));
		return value * R;
	}
	
	public CompositeName getName() {
		CompositeName n = new CompositeName();
		n.add("street", getStreet());
		n.add("postal", getPostal());
		n.add("city", getCity());
		// The nation entry is added only when a nation is set.
		if(getNation() != null)
			n.add("nation", getNation().getName());
		n.add("longitude", ""+getLongitude());
		n.add("latitude", ""+getLatitude());
		return n;
	}
}
