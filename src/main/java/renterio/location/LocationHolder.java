/*
 * Lets location editors be handed the location to display.
 */
package renterio.location;

import modules.common.iface.Location;

public interface LocationHolder {
    public void setLocation(final Location loc);
}
