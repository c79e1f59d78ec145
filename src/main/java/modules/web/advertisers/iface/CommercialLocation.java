/*
 * Declares an advertiser's commercial place, which can measure distance and bearing to an address
 * wrapper or a location.
 */
package modules.web.advertisers.iface;

import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.impl.EntityAddressWrapper;

public interface CommercialLocation extends Entity
{
	public Advertiser getAdvertiser();

	public int getDistance(EntityAddressWrapper other);

	public int getDistance(Location location);

	public EntityAddressWrapper.Bearing getBearingToLocation(Location center);
}
