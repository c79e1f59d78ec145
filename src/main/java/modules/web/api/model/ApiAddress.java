/*
 * Serializable postal address with gps coordinates, embedded by ApiClub and ApiLocation.
 */
package modules.web.api.model;

import java.io.Serializable;

public class ApiAddress implements Serializable
{
	private static final long serialVersionUID = 4258974314649635290L;
	
	public final String street, postal, city, nation;
	public final double[] gps;
	
	public ApiAddress(String street, String postal, String city, String nation, double[] gps)
	{
		this.street = street;
		this.postal = postal;
		this.city = city;
		this.nation = nation;
		// Stores the caller's array itself rather than a copy, so later changes to that array show
		// through here.
		this.gps = gps;
	}
}
