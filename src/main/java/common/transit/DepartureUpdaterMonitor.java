/*
 * Hands stale stations from requesting threads to a worker thread and lets each requester wait, up
 * to a timeout, for that station's refresh. update queues one Request per caller under its
 * station, get gives the worker the first queued station, and done removes the station's requests,
 * marks them finished and wakes every waiter. All methods synchronize on the monitor and use wait
 * and notifyAll.
 */
package common.transit;

import common.HashListMap;
import common.log.Logga;

import java.util.List;

import modules.common.iface.Station;

public class DepartureUpdaterMonitor {

    /**
     * Maximum wait in update, in milliseconds: 20 seconds.
     */
    private static final long TIMEOUT = 20000;

    private static class Request {
        private Station station;
        private boolean finished;

        public Request(Station station) {
            this.station = station;
        }

        public boolean isFinished() {
            return finished;
        }

        public void done() {
            finished = true;
        }
    }

    private HashListMap<Station, Request> queue = new HashListMap<Station, Request>();

    private void logSize() {
        Logga.Debug("Transit", "Stationer i DepartureUpdaterMonitors kö: " + queue.size());
    }

    public synchronized boolean update(Station station) {
        Request request = new Request(station);
        queue.add(station, request);
        logSize();
        notifyAll();
        long start = System.currentTimeMillis();
        // Loops because notifyAll also wakes callers whose own station is not done yet, and
        // because waits can end early.
        while (!request.isFinished() && start + TIMEOUT > System.currentTimeMillis()) {
            try {
                // The +1 keeps the argument above zero, since wait(0) would block with no time
                // limit.
                wait(start + TIMEOUT - System.currentTimeMillis() + 1);
            } catch (InterruptedException e) {
            }
        }
        // False means the wait timed out; the request stays queued and is still marked finished by
        // a later done for that station.
        return request.isFinished();
    }

    public synchronized Station get() {
        while (queue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        // The station stays queued until done, so update calls for it made meanwhile join the same
        // entry rather than causing another fetch.
        Station station = queue.getFirstKey();
        return station;
    }

    public synchronized void done(Station station) {
        List<Request> requests = queue.remove(station);
        if (queue.isEmpty()) {
            logSize();
        }
        if (requests != null) {
            for (Request request : requests) {
                request.done();
            }
            notifyAll();
        }
    }
}
