/*
 * Transit manager that does no transit work itself: each call is wrapped in a serializable Task
 * and handed to a TaskManager, whose run call returns the task's result. Each task's run method
 * calls TransitManager.me() in the process that executes it, reaching that side's implementation.
 * Departures go through a task only when the station is stale; otherwise the station's stored
 * departures are returned directly.
 */
package common.transit;

import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import modules.common.iface.Location;
import modules.common.iface.Station;
import modules.common.impl.StationImpl;

public class ClientTransitManager extends TransitManager {

    private TaskManager manager;

    public ClientTransitManager() {
    }

    public ClientTransitManager(TaskManager manager) {
        this.manager = manager;
    }

    /**
     * Falls back to the shared TaskManager.me() when built without a manager; the check runs on
     * every call, not at construction.
     */
    private TaskManager getTaskManager() {
        if (manager == null) {
            return TaskManager.me();
        } else {
            return manager;
        }
    }

    private static class UpdateTask extends Task {
        private static final long serialVersionUID = 3859666596093478403L;
        private Location location;

        public UpdateTask(Location location) {
            this.location = location;
        }

        @Override
        public TaskResult run(TaskListener listener) throws Exception {
            TransitManager.me().update(location);
            // An update produces nothing to return, so the task result is null.
            return null;
        }
    }

    private static class GetDeparturesTask extends Task {
        private static final long serialVersionUID = 3859666596093478403L;
        private Station station;

        public GetDeparturesTask(Station station) {
            this.station = station;
        }

        @Override
        public TaskResult run(TaskListener listener) throws Exception {
            StationImpl.Departures departures = TransitManager.me().getDepartures(station);
            return new ObjectResult(departures);
        }
    }

    @Override
    public void update(Location location) {
        getTaskManager().run(new UpdateTask(location));
    }

    @Override
    public StationImpl.Departures getDepartures(Station station) {
        if (station.isStale()) {
            // The casts rely on run handing back the ObjectResult that GetDeparturesTask.run wraps
            // around the departures.
            ObjectResult result = (ObjectResult) getTaskManager().run(new GetDeparturesTask(station));
            return (StationImpl.Departures) result.getResult();
        } else {
            return station.getDepartures();
        }
    }
}
