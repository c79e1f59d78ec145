/*
 * Caches one value per object and refreshes it with Updater runs queued on GUI.rm, so callers get
 * the cached value, or a default, without waiting. Each Updater registers its object as running,
 * computes the value with create, stores it and notifies its callback on change. When the last
 * running object is unregistered, finish is called with whether any change happened in that batch.
 * Passing an InternalMonitor into the constructor lets several monitors share one cache.
 */
package renterio.async;

import common.Util;
import common.log.Logga;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import renterio.DNDManager;
import renterio.util.GUI;

public abstract class Monitor<S> {

    /**
     * Synchronized map from object to value; getContent returns a copy, so callers can iterate
     * while updaters write.
     */
    public static class InternalMonitor<S> {

        private Map<Object, S> values = new HashMap<Object, S>();

        public synchronized S getValue(Object object) {
            return values.get(object);
        }

        public synchronized void setValue(Object object, S value) {
            values.put(object, value);
        }

        public synchronized Map<Object, S> getContent() {
            return new HashMap<Object, S>(values);
        }

        public synchronized void clear() {
            values.clear();
        }

    }

    private static class Updater<S> implements Runnable {

        private Object object;
        private MonitorCallback<? super S> callback;
        private Monitor<S> monitor;

        public Updater(Object object, MonitorCallback<? super S> callback, Monitor<S> monitor) {
            if (object == null) {
                throw new RuntimeException("Object was null!");
            }
            // Registering here, before the Updater is queued, counts the object in the current
            // batch from the moment its update is requested.
            monitor.registerRunning(object);

            this.object = object;
            this.callback = callback;
            this.monitor = monitor;
        }

        @Override
        public void run() {

            S value = monitor.create(object);

            S oldValue = monitor.monitor.getValue(object);

            // When nulls are not allowed, a null result is dropped and the old value kept; the
            // object is still unregistered below.
            if (value == null && !monitor.allowNull) {
                Logga.Debug("WARNING", "Null value from " + monitor + " for " + object);
            } else {
                monitor.monitor.setValue(object, value);

                // Reads as (!allowNull && oldValue == null) || !equals. With nulls disallowed, an
                // object's first value always notifies; otherwise only a real change does.
                if (!monitor.allowNull && oldValue == null || !Util.equals(value, oldValue)) {
                    callback.handleUpdate(object, value);
                    monitor.registerChange();
                }
            }
            monitor.unregisterRunning(object);
        }

        @Override
        public boolean equals(Object object) {
            // Equality covers callback, object and monitor, and hashCode mixes the same three.
            if (object instanceof Updater<?>) {
                Updater<?> u = (Updater<?>) object;
                return u.callback.equals(callback) && u.object.equals(this.object) && u.monitor.equals(monitor);

            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int hash = callback.hashCode();
            hash += 13 * object.hashCode();
            hash += 21 * monitor.hashCode();
            return hash;
        }

        @Override
        public String toString() {
            return monitor.getClass().getSimpleName() + object;
        }

    }

    private static class MonitorCallbackDummy<S> implements MonitorCallback<S> {

        public void handleUpdate(Object object, S value) {

        }

    }

    public interface MonitorCallback<S> {
        public void handleUpdate(Object object, S value);
    }

    private S defaultValue = null;
    private InternalMonitor<S> monitor;
    private Set<Object> running = new HashSet<Object>();
    /**
     * Set by any updater whose value changed; read and reset when the batch empties.
     */
    private boolean shouldUpdate = false;
    public MonitorCallbackDummy<S> dummy = new MonitorCallbackDummy<S>();
    private int priority = 0;
    /**
     * Priority for first computations; init uses the smaller of this and priority.
     */
    private int initialPriority = -5;
    private boolean allowNull = false;

    public Monitor(S defaultValue, InternalMonitor<S> im) {
        this.defaultValue = defaultValue;
        this.monitor = im;
    }

    public Monitor(S defaultValue) {
        this(defaultValue, new InternalMonitor<S>());
    }

    public void allowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public void registerRunning(Object object) {
        synchronized (running) {
            running.add(object);
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setInitialPriority(int priority) {
        this.initialPriority = priority;
    }

    public void registerChange() {
        shouldUpdate = true;
    }

    public void unregisterRunning(Object object) {
        boolean shouldFinish = false;
        // The flag is read before the lock and cleared inside it only when this call empties the
        // batch, so finish receives that batch's result.
        boolean shouldUpdate = this.shouldUpdate;
        synchronized (running) {
            running.remove(object);

            if (running.isEmpty()) {
                shouldFinish = true;
                this.shouldUpdate = false;
            }

        }

        if (shouldFinish) {
            finish(shouldUpdate);
        }
    }

    public S retrieve(Object object) {
        return retreive(object, dummy);
    }

    /**
     * A null object only prints a stack trace here; when no value is cached, the Updater
     * constructor then throws.
     */
    public S retreive(Object object, MonitorCallback<? super S> callback) {

        if (object == null) {
            new RuntimeException().printStackTrace();
        }
        S value = monitor.getValue(object);

        // Uncached objects go through init. Cached ones return the old value and queue a refresh,
        // except the DNDManager drag source, which is recomputed synchronously without notifying
        // the callback.
        if (value == null) {
            value = init(object, callback);
        } else if (DNDManager.peekSource() != null && object.equals(DNDManager.peekSource())) {
            // If object is being dragged, compute the value directly instead of queueing an update
            value = create(object);
            monitor.setValue(object, value);
        } else {
            GUI.rm.queue(priority, new Updater<S>(object, callback, this));
        }

        return value;
    }

    protected S init(Object object, MonitorCallback<? super S> callback) {
        // With the defaults, min(-5, 0) gives -5, so first computations are queued with a lower
        // number than refreshes.
        GUI.rm.queue(Math.min(initialPriority, priority), new Updater<S>(object, callback, this));
        return defaultValue;
    }

    protected abstract S create(Object object);

    protected abstract void finish(boolean hasChanged);

    public Map<Object, S> getContent() {
        return monitor.getContent();
    }

    @Override
    public boolean equals(Object object) {
        // Any instance of this monitor's class counts as equal, so Updater equality matches
        // monitors by class.
        return getClass().isInstance(object);
    }

    public void clear() {
        monitor.clear();
    }

}
