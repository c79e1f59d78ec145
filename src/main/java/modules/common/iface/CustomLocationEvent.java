/*
 * Declares a named event held at a Location within an Edition. Its start and end times are long
 * values, and its title and description are given per Language.
 */
package modules.common.iface;

import common.name.Name;

import modules.cup.iface.Edition;

public interface CustomLocationEvent extends Entity {

	public Name getName();
	public String getNameString();

	public Location getLocation();

	public long getStartTime();
	public void setStartTime(long start);

	public long getEndTime();
	public void setEndTime(long end);

	public String getTitle(Language language);
	public String getDescription(Language language);

	public Edition getEdition();
}
