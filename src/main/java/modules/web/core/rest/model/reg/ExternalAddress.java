/*
 * Reduces an address wrapper to the entity id plus latitude and longitude for serialization.
 */
package modules.web.core.rest.model.reg;

import modules.common.impl.EntityAddressWrapper;

public class ExternalAddress {
	public int id;
	public double lat;
	public double lng;
	
	public ExternalAddress(EntityAddressWrapper eaw) {
		id = eaw.getEntityId();
		lat = eaw.getLatitude();
		lng = eaw.getLongitude();
	}
}
