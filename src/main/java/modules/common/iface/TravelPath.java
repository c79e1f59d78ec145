package modules.common.iface;

import common.name.Name;

public interface TravelPath extends Entity {

	/** In minutes to travel between two areas */
	public int getDistance();

	/** Area the path starts from */
	public Location getFromArea();

	/** Area the path leads to */
	public Location getToArea();

	public Name getName();
}
