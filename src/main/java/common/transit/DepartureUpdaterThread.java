/*
 * A daemon worker loop takes a station from DepartureUpdaterMonitor, fetches its departures from
 * Trafiklab, groups them into lines and stores them on the station. It then calls done so that
 * waiting callers wake. Departures are grouped by number, operator code, direction and transport.
 * Each line's times are sorted ascending, and the lines are ordered by transport, then by number.
 * Request starts are spaced at least REQUESTS_INTERVAL milliseconds apart.
 */
package common.transit;

import common.FieldObject;
import common.Util;
import common.log.Logga;
import common.transit.trafiklab.Trafiklab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Station;
import modules.common.impl.StationImpl;

public class DepartureUpdaterThread extends Thread {

    /**
     * Minimum milliseconds between the starts of two consecutive departure requests.
     */
    public static final int REQUESTS_INTERVAL = 1000;

    /**
     * Used as a HashMap key, so departures with equal fields land in one line only through
     * FieldObject's equals and hashCode. The operator code separates lines but is not copied into
     * them.
     */
    private static class DepartureLineKey extends FieldObject {
        public String number;
        public String direction;
        public String operatorCode;
        public Station.Transport transport;

        public DepartureLineKey(String number, String operatorCode, String direction, Station.Transport transport) {
            this.number = number;
            this.direction = direction;
            this.transport = transport;
            this.operatorCode = operatorCode;
        }
    }

    private DepartureUpdaterMonitor monitor;

    public DepartureUpdaterThread(DepartureUpdaterMonitor monitor) {
        super("DepartureUpdaterThread");
        setDaemon(true);
        this.monitor = monitor;
    }

    @Override
    public void run() {
        while (true) {
            Station station = null;

            long requestStartTime = 0;
            try {
                station = monitor.get();
                // An empty Departures is stored when Trafiklab returns null, so the station still
                // receives a new value.
                StationImpl.Departures departures = new StationImpl.Departures();

                // Taken before the request, so the spacing below includes the request's own
                // duration.
                requestStartTime = System.currentTimeMillis();
                Trafiklab.GetDepartures result = Trafiklab.getDepartures(station.getResRobotId());

                if (result != null) {
                    List<Trafiklab.Departure> trafiklabDepartures = result.Departure;
                    Map<DepartureLineKey, StationImpl.DepartureLine> departureLines = new HashMap<DepartureLineKey, StationImpl.DepartureLine>();

                    for (Trafiklab.Departure dep : trafiklabDepartures) {
                        DepartureLineKey key = new DepartureLineKey(dep.transportNumber, dep.Product.operatorCode, dep.direction, dep.getTransport());

                        // The first departure for a key creates its line; later ones only append
                        // their time.
                        if (!departureLines.containsKey(key)) {
                            StationImpl.DepartureLine line = new StationImpl.DepartureLine();
                            line.direction = key.direction;
                            line.number = key.number;
                            line.transport = key.transport;
                            departureLines.put(key, line);
                        }

                        departureLines.get(key).times.add(dep.getDate().getTime());
                    }

                    List<StationImpl.DepartureLine> lines = new ArrayList<StationImpl.DepartureLine>(departureLines.values());

                    for (StationImpl.DepartureLine line : lines) {
                        Collections.sort(line.times);
                    }

                    Collections.sort(lines, new Comparator<StationImpl.DepartureLine>() {
                        @Override
                        public int compare(StationImpl.DepartureLine o1, StationImpl.DepartureLine o2) {
                            // Transport order comes first. Within a transport, numeric numbers
                            // compare as integers and come before non-numeric ones, which use
                            // Util.compare. Example: 12, X1 and 4 sort as 4, 12, X1, while text
                            // order would put 12 before 4.
                            int result = o1.transport.compareTo(o2.transport);
                            if (result == 0) {
                                boolean isNumeric1 = Util.isNumeric(o1.number);
                                boolean isNUmeric2 = Util.isNumeric(o2.number);
                                if (isNumeric1 && isNUmeric2) {
                                    return Util.toInt(o1.number) - Util.toInt(o2.number);
                                } else if (!isNumeric1 && !isNUmeric2) {
                                    return Util.compare(o1.number, o2.number);
                                } else if (isNumeric1) {
                                    return -1;
                                }
                                return 1;
                            }
                            return result;
                        }
                    });

                    departures.lines.addAll(lines);
                }
                station.setDepartures(departures);
            } catch (Exception e) {
                Logga.Crash(e);
            }
            // Reached after a failure too, so callers waiting on the station are released.
            monitor.done(station);

            // requestStartTime stays 0 when the failure came before the request, so the loop below
            // does not sleep.
            long sleepUntil = requestStartTime + REQUESTS_INTERVAL;

            // Sleeps again after an interruption until the deadline has really passed.
            while (System.currentTimeMillis() < sleepUntil) {
                try {
                    Thread.sleep(sleepUntil - System.currentTimeMillis());
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
