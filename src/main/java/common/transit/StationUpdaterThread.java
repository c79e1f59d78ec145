/*
 * A daemon thread takes locations off StationUpdaterMonitor and brings their stored stations in
 * line with the stop locations Trafiklab reports within RADIUS of the location's address. Stops
 * matched by ResRobot id keep their stored station, unmatched stops become new stations, and
 * stored stations no stop matched are removed. Then the location's stations-updated time is set.
 * Locations without an address are left alone and keep their old time, so the daily scan queues
 * them again. A 3-second sleep follows every pass.
 */
package common.transit;

import common.context.Context;
import common.log.Logga;
import common.transit.trafiklab.Trafiklab;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.common.iface.Station;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.StationImpl;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class StationUpdaterThread extends Thread {

    private StationUpdaterMonitor monitor;
    /**
     * Radius handed to getStationsInZone around the location's coordinates.
     */
    private static final int RADIUS = 1000;

    public StationUpdaterThread(StationUpdaterMonitor monitor) {
        super("StationUpdaterThread");
        setDaemon(true);
        this.monitor = monitor;
    }

    /**
     * Compares as strings because the service id is a String; "" + makes the stored id non-null,
     * so a null service id matches nothing.
     */
    private static Station findStation(List<Station> stations, String resRobotId) {
        for (Station station : stations) {
            if (StringUtils.equals(resRobotId, "" + station.getResRobotId())) {
                return station;
            }
        }
        return null;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Location location = monitor.get();

                if (location.getCup() != null) {
                    // Sets the cup id of the location's cup on the thread's context before
                    // stations are read or created.
                    Context.getContext().setCupId(location.getCup().getId());
                }

                EntityAddressWrapper eaw = new EntityAddressWrapper(location);
                if (eaw.hasAddress()) {
                    double lat = eaw.getLatitude();
                    double lng = eaw.getLongitude();

                    List<Station> stations = StationImpl.getByLocation(location);
                    List<Station> exists = new ArrayList<Station>();

                    Trafiklab.StationsInZone result = Trafiklab.getStationsInZone(lat, lng, RADIUS);
                    // With a null result or a null StopLocation the list stays empty, and then
                    // every stored station of the location is removed below.
                    List<Trafiklab.StationsInZoneLocation> locations = new ArrayList<Trafiklab.StationsInZoneLocation>();

                    if (result != null && result.StopLocation != null) {
                        locations = result.StopLocation;
                    }

                    for (Trafiklab.StationsInZoneLocation loc : locations) {

                        Station foundStation = findStation(stations, loc.id);
                        if (foundStation != null) {
                            exists.add(foundStation);
                        } else {
                            // parseInt throws on a non-numeric id, which ends this location's pass
                            // in the outer catch before its update time is set.
                            int resRobotId = Integer.parseInt(loc.id);

                            // The stop name is SQL-escaped before it is stored; the new station
                            // counts as matched so that it is not removed below.
                            Station station = EntityFactory.construct(StationImpl.class, resRobotId, location, StringEscapeUtils.escapeSql(loc.name), loc.lat, loc.lon, "");
                            exists.add(station);
                            Logga.Debug("Transit", "Added station " + station.getName().get("name") + " to location " + location.getName().format("<'name'> (<'id'>)")
                                    + " at distance " + station.getDistanceToLocation() + " m");
                        }
                    }

                    // What remains are the stored stations that no reported stop matched.
                    stations.removeAll(exists);

                    for (Station station : stations) {
                        station.remove();
                    }

                    // Only set after a completed pass for a location with an address.
                    location.setStationsLastUpdated();
                }
            } catch (Exception e) {
                Logga.Crash(e);
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws UnsupportedEncodingException {

        String s = "Ängelholm E6 Shell McDonald's";

        byte[] bytes = s.getBytes("ISO-8859-1");
        s = new String(bytes, "UTF-8");

        System.out.println(StringEscapeUtils.escapeSql(s));

    }

}
