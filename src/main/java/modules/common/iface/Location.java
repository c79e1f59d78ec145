package modules.common.iface;

import common.name.Name;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

/**
 * Locations form a tree through getParent and getChildren. Several queries filter that tree by
 * cup, edition or implementation class.
 */
public interface Location extends Entity {
	
	public Name getName();
	public void setName(String name);

	public Cup getCup();
	public void setCup(Cup cup);

	public boolean contains(Location loc);

	public List<Location> getChildren();
	/**
	 * @param cup may be {@code null} to indicate locations that are available to all cups.
	 */
	public List<Location> getChildren(Cup cup);
	public List<Location> getChildren(Edition edition);
	/**
	 * The class argument narrows the results to one LocationImpl subclass and returns them typed
	 * as that class, so the caller needs no casts.
	 */
	public <T extends LocationImpl> List<T> getChildren(Class<T> class1, Edition edition);
	public <T extends LocationImpl> List<T> getChildren(Class<T> class1);
	public <T extends LocationImpl> boolean hasDescendantWithClass(Class<T> class1, Edition edition);
	public Location getParent();

	public boolean supports(Capability needs);
	public boolean supports(Collection<? extends Capability> needs);
	/**
	 * Schedule the entity to the arena at the specified time and day
	 * @param entity to schedule
	 * @param startDay the first day that the entity is using the arena
	 * @param nDays the number of days the entity is using the arena
	 */
	public void scheduleEntity(Entity entity, Date startDay,int nDays);
	public void unscheduleEntity(Entity entity);
	public void appendChild(Location newLoc);

	public void support(Capability.Feature feature);
	public void unsupport(Capability.Feature feature);
	public boolean supportsFeature(Capability.Feature feature);

	/**
	 * The element type is chosen by the caller and is not checked. A wrong T fails with
	 * ClassCastException when an element is read.
	 */
	public <T extends Capability> List<T> getCapabilities();

	
	
	
	/**
	 * Get the location that the 'this' is above or belongs to.
	 * Conceptually a row belongs to an area. And an arena belongs to a row.
	 * Similarly a lodging belongs to an area.
	 *
	 * @return the location (or locations parent) that has the same class as parent. It is used
	 * for figuring out the name etc to display on the underlying map.
	 */
	public Location getLocation();

	/**
	 * Get the minimal location that has a name and maps directly to a physical area.
	 * @return the location above 'this' which is associated with an arena
	 */
	public Location getArea();


	public int getRgt();
	public int getLft();

	public void setStationsLastUpdated();
}
