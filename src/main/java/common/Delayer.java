package common;

import common.log.Logga;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A mechanism for grouping and delaying the processing of events.
 */
public abstract class Delayer<T> {
	public interface DelayerCallback<T> {
		public void run(Object key, Collection<T> items);
	}

	public class DelayerCollection {
		private final Object key;
		private List<T> list = new ArrayList<T>();
		private TimerTask task;
		public DelayerCollection(Object key) {
			this.key = key;
		}
		
		public synchronized void offer(T t) {
			list.add(t);
			ping();
		}

		/**
		 * Starts or restarts the delay timer.
		 */
		private synchronized void ping() {
			if(task != null) task.cancel();
			task = new TimerTask() {
				// Remembers the list's hash at scheduling time so done() can detect items that
				// arrived later.
				private int hash = list.hashCode();
				@Override
				public void run() {
					done(hash);
				}
			};
			// One Timer thread runs every scheduled task, so callbacks for all keys run one after
			// another.
			timer.schedule(task, timeout);
		}
		
		private void done(int hash) {
			ArrayList<DelayerCallback<T>> _listeners;
			ArrayList<T> _list;
			synchronized (Delayer.this) {
				synchronized (this) {
					/*
					 * The hash is compared to validate that the delay timer has timed out without
					 * receiving new entries into the collection (list).
					 */
					if(hash != list.hashCode()) {
						// Waits again from now rather than firing. This covers a task that was already
						// running when offer() cancelled it.
						ping();
						return;
					}
					
					collections.remove(key);
					// Listeners are copied under the Delayer lock. Callbacks then run without that
					// lock, and a concurrent subscribe() cannot disturb the loop.
					_listeners = new ArrayList<DelayerCallback<T>>(listeners);
					_list = new ArrayList<T>(list);
				}
			}
			for(DelayerCallback<T> r : _listeners) {
				try {
					// Every listener gets the same copy. An exception in one listener is logged
					// and the rest still run.
					r.run(key, _list);
				} catch (Exception e) {
					Logga.Crash(e);
				}
				
			}
		}
	}


	/**
	 * A list of all registered listeners.
	 */
	private List<DelayerCallback<T>> listeners = new ArrayList<DelayerCallback<T>>();
	/**
	 * A map of all collection keys and the collections they map to.
	 */
	private Map<Object, DelayerCollection> collections = new HashMap<Object, DelayerCollection>();
	/**
	 * A timer instance distributed to the delay timout tasks (per group).
	 */
	private Timer timer = new Timer(true);
	/**
	 * How many milliseconds to wait after the last event on a specific group key before
	 * firing the processing event.
	 */
	private long timeout;

	public Delayer(long timeout) {
		this.timeout = timeout;
	}


	/**
	 * Returns the group key for the event.
	 */
	protected abstract Object groupBy(T t);

	public synchronized void subscribe(DelayerCallback<T> r) {
		listeners.add(r);
	}
	
	public synchronized void offer(T t) {
		// Items with an equal group key share one batch and one timer until it fires.
		Object key = groupBy(t);
		DelayerCollection collection = collections.get(key);
		if(collection == null) {
			collection = new DelayerCollection(key);
			collections.put(key, collection);
		}
		collection.offer(t);
	}
}
