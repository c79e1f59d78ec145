/*
 * Describes a kind of lodging: a name, readable per language, plus four yes-or-no checks for
 * hotel, school, cabins or hostel.
 */
package modules.lodging.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.common.iface.Language;

public interface LodgingType extends Entity {
	
	public Name getName();
	public String getNameString(Language language);
	public void setName(String name);
	
	public boolean isHotel(); 
	public boolean isSchool();
	public boolean isCabins();
	public boolean isHostel(); 
	
}
