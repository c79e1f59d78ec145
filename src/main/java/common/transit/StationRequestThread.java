/*
 * A daemon thread, once a day, finds the locations whose stations were never updated or were last
 * updated more than STALE milliseconds ago, leaving out locations with an Area capability. It
 * queues them all on the StationUpdaterMonitor. A failing query is logged and the loop goes on.
 */
package common.transit;

import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;

import db.Query;

import java.util.List;

import modules.common.iface.Location;
import modules.common.impl.LocationImpl;

public class StationRequestThread extends Thread {

    private StationUpdaterMonitor monitor;

    @Cached(Taints.location)
    private static final Query getStaleLocations = new Query(StationRequestThread.class, 0,
            " SELECT l.* FROM entityView_locations AS l\n"
                    + "       WHERE l.class = %d AND \t\t\t(stationsLastUpdated IS NULL OR stationsLastUpdated < %d) AND\t\t\t l.id NOT IN(\t\tSELECT  lc.locationId FROM               rel_locationCapabilities AS lc,\n"
                    + "               capabilities AS c\n" + "       \tWHERE lc.capabilityId = c.id AND\n"
                    + "             \t  c.feature = 'Area' AND \t\t\t\tlc.locationId = l.id)");

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long SLEEP = 1 * 24 * 60 * 60 * 1000;
    /**
     * Thirty days, 2,592,000,000 ms; the L makes the product long, since it exceeds the int
     * maximum.
     */
    public static final long STALE = 30L * (24 * 60 * 60 * 1000);

    public StationRequestThread(StationUpdaterMonitor monitor) {
        super("StationRequestThread");
        setDaemon(true);
        this.monitor = monitor;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The cutoff is now minus STALE, so a location last updated 31 days ago qualifies
                // and one updated 29 days ago does not.
                List<Location> locations = getStaleLocations.getEntities(Location.class, LocationImpl.class, System.currentTimeMillis() - STALE);
                monitor.addAll(locations);
            } catch (Exception e) {
                Logga.Crash(e);
            }
            try {
                Thread.sleep(SLEEP);
            } catch (InterruptedException e) {
            }
        }
    }
}
