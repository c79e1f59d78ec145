/*
 * Keeps a set of items built from a query's rows and reports what was added, changed or removed on
 * each refresh. init runs a first refresh and registers a cache listener, which refreshes on a
 * reset or when an event's key is among the keys the query last reported. refresh runs the query
 * through the background consumer. Under the watcher's lock it then compares the rows with the
 * stored item-to-row-hash map and posts the three lists to the listeners through the foreground
 * consumer. Both consumers must be set before init or refresh. While any blocker blocks, a refresh
 * is put off until an unblock.
 */
package db;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import common.Consumer;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryWatcher<T> {

	/**
	 * Carries one refresh's three lists and hands them to every listener when the foreground
	 * consumer runs it, so listeners are not called on the query thread.
	 */
	private class ForegroundRunnable implements Runnable {
		private List<T> added;
		private List<T> changed;
		private List<T> removed;
		
		public ForegroundRunnable(List<T> added,
				List<T> changed, List<T> removed) {
			this.added = added;
			this.changed= changed;
			this.removed = removed;
		}

		public void run() {
			for(QueryWatcherListener<T> listener : listeners) {
				//removed needs to be first
				listener.handleRemoved(removed);
				listener.handleAdded(added);
				listener.handleChanged(changed);
			}
		}

	}
	
	private Query query;
	private List<Supplier<?>> queryParameters = new ArrayList<>();

	/**
	 * Maps each item, matched by its equals and hashCode as a key, to the hash of the row it came
	 * from. If the row hash differs on a later refresh, the item is reported as changed.
	 */
	private Map<T,Integer> things = new HashMap<>();
	
	/**
	 * parse replaces these on every refresh, and each ForegroundRunnable keeps the lists of its
	 * own refresh.
	 */
	private ArrayList<T> added, removed, changed;
	/**
	 * Cache keys the query gave for the parameters of the last refresh; cache events for any other
	 * key are ignored.
	 */
	private List<CacheKey> keys = new ArrayList<>();
	private CacheManagerListener cacheListener;
	private CacheManager.CacheListenerPriorities priority = CacheManager.CacheListenerPriorities.webRequest;

	private Consumer backgroundConsumer, foregroundConsumer;

	private List<QueryWatcherBlocker> blockers = new ArrayList<>();

	private Function<DataSet, T> transform;

	/**
	 * Set when refresh is called while blocked, so the unblock listener knows a refresh was
	 * skipped and must be run.
	 */
	private boolean blocked = false;

	private List<QueryWatcherListener<T>> listeners = new ArrayList<>();

	private QueryWatcherGUIListener guiListener;

	public QueryWatcher(Query query, Function<DataSet, T> transform) {
		this.query = query;
		this.transform = transform;
	}

	public void init() {
		refresh();
		
		// Stops repeated init calls from registering a second cache listener.
		if(cacheListener == null) {
			cacheListener = new CacheManagerListener() {
				@Override public void reset() {refresh();}
				@Override public void handle(CacheKey key) {
					if(!keys.contains(key))
						return;
					
					refresh();
				}
			};
			
			CacheManager.me().register(cacheListener, priority);
		}
	}
	
	public void refresh() {
		if (!isBlocked()) {
			// An empty map means nothing has loaded yet, or everything was removed, so the GUI
			// listener is told loading has begun.
			if (things.isEmpty())
				watcherIsLoading();
			
			backgroundConsumer.run(new Runnable() {
				public void run() {
					// The suppliers are read each time the query runs, so a supplier can give a
					// new value on every refresh.
					Object[] parameters = getQueryParameters();

					DataSet ds = query.runQuery(parameters);
					
					if (things.isEmpty())
						watcherHasLoaded();

					// parse replaces the map and the three lists; the lock keeps clear and other
					// refreshes from interleaving with it.
					synchronized (QueryWatcher.this) {
						parse(parameters, ds);

						foregroundConsumer.run(new ForegroundRunnable(added, changed, removed));

						if (!added.isEmpty() || !changed.isEmpty() || !removed.isEmpty())
							watcherHasChanged();
					}
				}
			});
		} else
			blocked = true;
	}
	
	public void clear() {
		synchronized (this) {
			// clear reports every stored item as removed and empties the map.
			removed = new ArrayList<>(things.keySet());
			things.clear();

			for(QueryWatcherListener<T> listener : listeners) {
				listener.handleRemoved(removed);
				if (guiListener != null)
					guiListener.watcherHasChanged();
			}
		}
	}

	public void stop() {
		CacheManager.me().unregister(cacheListener);
	}

	private Object[] getQueryParameters() {
		Object[] parameters = new Object[queryParameters.size()];
		for (int i = 0; i < parameters.length; i += 1)
			parameters[i] = queryParameters.get(i).get();
		return parameters;
	}
	/**
	 * removed starts as every known item. Each row whose item is already known is struck from it
	 * and compared by hash: stored 17 and new 23 makes it changed. Unknown items are added. Items
	 * left in removed had no row, so they are dropped from the map.
	 */
	private void parse(Object[] parameters, DataSet ds) {
		System.err.println(things);
		// keys is replaced before the rows are read, so cache events match the keys for the latest
		// parameters.
		keys = query.getCacheKeys(parameters);
		added = new ArrayList<T>();
		removed = new ArrayList<T>(things.keySet());
		changed = new ArrayList<T>();
		while(ds.next()) {
			String[] current = ds.getCurrentRow();
			int hash = Arrays.hashCode(current);

			// transform reads the row the data set is currently on, the same row that was just
			// hashed.
			T thing = transform.apply(ds);
			if (things.containsKey(thing)) {
				removed.remove(thing);
				if (things.get(thing) != hash) {
					things.put(thing, hash);
					changed.add(thing);
				}
			} else {
				things.put(thing, hash);
				added.add(thing);
			}
		}
		
		for(T thing : removed)
			things.remove(thing);
	}
	
	private void watcherIsLoading() {
		if (guiListener != null) {
			foregroundConsumer.run(new Runnable() {
				public void run() {
					guiListener.watcherIsLoading();
				}
			});
		}
	}

	private void watcherHasLoaded() {
		if (guiListener != null) {
			foregroundConsumer.run(new Runnable() {
				public void run() {
					guiListener.watcherHasLoaded();
				}
			});
		}
	}

	private void watcherHasChanged() {
		if (guiListener != null) {
			foregroundConsumer.run(new Runnable() {
				public void run() {
					guiListener.watcherHasChanged();
				}
			});
		}
	}

	/**
	 * With no blockers the watcher is never blocked; one blocking blocker is enough to block it.
	 */
	public boolean isBlocked() {
		for(QueryWatcherBlocker blocker : blockers)
			if (blocker.isBlocked())
				return true;
		
		return false;
	}

	public QueryWatcher<T> setBackgroundConsumer(Consumer consumer) {
		backgroundConsumer = consumer;
		return this;
	}

	public QueryWatcher<T> setForegroundConsumer(Consumer consumer) {
		foregroundConsumer = consumer;
		return this;
	}

	public List<T> getAll() {
		return new ArrayList<T>(things.keySet());
	}


	/**
	 * Suppliers are read in the order they were added, so that order gives each parameter's index.
	 */
	public QueryWatcher<T> withQueryParameter(Supplier<Object> parameter) {
		queryParameters.add(parameter);
		return this;
	}

	/**
	 * Wraps a fixed value in a supplier that returns it on every refresh.
	 */
	public QueryWatcher<T> withQueryParameter(final Object parameter) {
		withQueryParameter(new Supplier<Object> () {
			@Override
			public Object get() {
				return parameter;
			}
		});
		return this;
	}

	public QueryWatcher<T> withQueryParameters(Object ... parameters) {
		for(Object p : parameters)
			withQueryParameter(p);
		
		return this;
	}

	public QueryWatcher<T> addListener(QueryWatcherListener<T> listener) {
		listeners.add(listener);
		return this;
	}

	public QueryWatcher<T> setGUIListener(QueryWatcherGUIListener guiListener) {
		this.guiListener = guiListener;
		return this;
	}

	public QueryWatcher<T> block(QueryWatcherBlocker blocker) {
		blockers.add(blocker);
		// On unblock, a refresh runs only if one was skipped while blocked.
		blocker.addUnblockedListener(new QueryWatcherUnblockedListener() {
			public void handleUnblocked() {
				if (blocked) {
					blocked = false;
					refresh();
				}
			}
		});

		return this;
	}

}
