/*
 * A named entity exposing its Name, its plain name string and a setter.
 */
package modules.schedule.iface;

import common.name.Name;

import modules.common.iface.Entity;

public interface ScheduleItem extends Entity
{
	public Name getName();
	public String getNameString();
	public void setName(String name);
}
