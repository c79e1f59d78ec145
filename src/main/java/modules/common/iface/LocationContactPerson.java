/*
 * Declares a contact person for a Location in an Edition, with a name, a title and four phone
 * numbers.
 */
package modules.common.iface;

import common.name.Name;

import modules.cup.iface.Edition;

import renterio.location.LodgingContactControl;

public interface LocationContactPerson extends Entity {

	public Edition getEdition();
	public Location getLocation();
	public Name getName();

	public String getNameString();
	public void setName(String name);

	public String getTitle();
	public void setTitle(String title);

	public String getHomePhone();
	public String getWorkPhone();
	public String getMobilePhone();
	public String getOtherPhone();
	/**
	 * Sets all four numbers in one call, in the order home, work, mobile, other.
	 */
	public void setPhones(String HomePhone, String workPhone, String mobilePhone, String otherPhone);
	
	public String getPrimaryPhone();
	/**
	 * Picks one of the numbers by a LodgingContactControl.PhoneNumberTypes value instead of a
	 * dedicated getter.
	 */
	public String getPhone(LodgingContactControl.PhoneNumberTypes type);
}
