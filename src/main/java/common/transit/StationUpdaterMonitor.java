/*
 * A synchronized queue holds the locations waiting for a station refresh. Its LinkedHashSet keeps
 * insertion order and ignores a location already queued, so repeated requests merge. get blocks
 * until a location is present and removes it, while add and addAll wake waiting threads.
 */
package common.transit;

import common.log.Logga;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import modules.common.iface.Location;

public class StationUpdaterMonitor {

    private Set<Location> locationQueue = new LinkedHashSet<Location>();

    private void logSize() {
        Logga.Debug("Transit", "Locations i StationUpdaterMonitors kö: " + locationQueue.size());
    }

    public synchronized void add(Location location) {
        locationQueue.add(location);
        logSize();
        notifyAll();
    }

    public synchronized void addAll(Collection<? extends Location> locations) {
        locationQueue.addAll(locations);
        logSize();
        notifyAll();
    }

    public synchronized Location get() {
        // Logs only when the queue has drained, before blocking.
        if (locationQueue.isEmpty()) {
            logSize();
        }
        while (locationQueue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Iterator<Location> iter = locationQueue.iterator();
        Location l = iter.next();
        // Removal through the iterator takes the oldest entry, so a later add of that location
        // queues it again.
        iter.remove();
        return l;
    }
}
