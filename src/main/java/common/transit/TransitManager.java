/*
 * Abstract transit service; me() takes the implementation from the current Context on the first
 * call, synchronized, and keeps it for all later callers.
 */
package common.transit;

import common.context.Context;

import modules.common.iface.Location;
import modules.common.iface.Station;
import modules.common.impl.StationImpl;

public abstract class TransitManager {

    private static TransitManager instance;

    public synchronized static TransitManager me() {
        if (instance == null) {
            instance = Context.getContext().getTransitManager();
        }
        return instance;
    }

    public abstract void update(Location location);

    public abstract StationImpl.Departures getDepartures(Station station);
}
