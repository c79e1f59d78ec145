/*
 * Transit manager that does the work in-process. Its constructor starts three daemon threads: a
 * daily stale-location scanner and a station updater sharing one StationUpdaterMonitor, and a
 * departure updater fed by a DepartureUpdaterMonitor. update only queues a location, while
 * getDepartures blocks on a stale station until the departure thread has refreshed it or the
 * monitor's timeout passes.
 */
package common.transit;

import common.log.Logga;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.common.iface.Station;
import modules.common.impl.StationImpl;

public class ServerTransitManager extends TransitManager {

    private StationUpdaterMonitor stationMonitor = new StationUpdaterMonitor();
    private StationRequestThread requestThread;
    private StationUpdaterThread stationUpdaterThread;

    private DepartureUpdaterMonitor departureMonitor = new DepartureUpdaterMonitor();
    private DepartureUpdaterThread departureUpdaterThread;

    public ServerTransitManager() {
        requestThread = new StationRequestThread(stationMonitor);
        requestThread.start();
        stationUpdaterThread = new StationUpdaterThread(stationMonitor);
        stationUpdaterThread.start();
        departureUpdaterThread = new DepartureUpdaterThread(departureMonitor);
        departureUpdaterThread.start();
    }

    @Override
    public void update(Location location) {
        Logga.Debug("Transit", "Adding location " + location.getName().format("<'name'> (<'id'>)") + " to queue");
        stationMonitor.add(location);
    }

    @Override
    public StationImpl.Departures getDepartures(Station station) {
        if (station.isStale()) {
            // False means the 20-second wait ran out; null is returned rather than the outdated
            // departures.
            boolean updated = departureMonitor.update(station);
            if (!updated) {
                return null;
            }
            // Reloaded through EntityFactory so that the departures come from the refreshed
            // entity, not from the instance passed in.
            station = EntityFactory.reload(station);
        }
        return station.getDepartures();
    }
}
