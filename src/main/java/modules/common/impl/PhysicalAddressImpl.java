/*
 * Holds an address's street, postal code, city, nation and coordinates in fields that the setters
 * fill and the overridden getters return unchanged, so it can be used wherever the PhysicalAddress
 * getters are read, and it is Serializable together with its fields.
 */
package modules.common.impl;

import java.io.Serializable;

import modules.common.iface.Nation;

/**
 * A plain address that is filled in through its setters, e.g. from the addresses of a club's
 * registrations.
 */
public class PhysicalAddressImpl extends PhysicalAddress implements Serializable {
	private static final long serialVersionUID = 1L;

	private String street;
	private String postal;
	private String city;
	private Nation nation;
	/**
	 * Coordinates that are never set read as 0, not as missing, since double fields start at zero.
	 */
	private double longitude;
	private double latitude;

	@Override
	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	@Override
	public String getPostal() {
		return postal;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	@Override
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	@Override
	public Nation getNation() {
		return nation;
	}

	public void setNation(Nation nation) {
		this.nation = nation;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
