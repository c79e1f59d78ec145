/*
 * Keeps this JVM's cache in step with the database and with other listeners through three
 * background threads. A dirty poller queries the database every five seconds for changed matches,
 * conferences and playoffs and turns each row into a cache key passed to handle. Every handled key
 * is cleared locally and queued in a shared monitor. A clear-cache thread fans each queued key out
 * to one worker thread per socket listener, skipping listeners registered under the key's
 * originating socket id. The constructor also schedules a full clear at 04:00 every day, and
 * register and unregister start and stop the per-listener workers.
 */
package common.cache;

import common.Tuple;
import common.context.Context;
import common.context.SubServerContext;
import common.log.Logga;
import common.postbox.Postbox;

import db.DataSet;
import db.Query;
import db.state.SubServerFSM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TreeMap;

public class ServerCacheManager extends AbstractCacheManager {

	@NoCache
	private static Query pollDirtyMatches = new Query(ServerCacheManager.class, 0,
			"SELECT * FROM cash.poll_dirtyMatches()");
	@NoCache
	private static Query pollDirtyConferences = new Query(ServerCacheManager.class, 1,
			"SELECT * FROM cash.poll_dirtyconferences()");
	@NoCache
	private static Query pollDirtyPlayoffs = new Query(ServerCacheManager.class, 2,
			"SELECT * FROM cash.poll_dirtyPlayoffs()");
	@NoCache
	private static Query pollDirtyEvents = new Query(ServerCacheManager.class, 2345,
			"SELECT dirty.eventId, dirty.matchId, events.* FROM cash.poll_dirtyEvents() AS dirty "
					+ "LEFT JOIN cm.view_events AS events ON  events.id = dirty.eventId");

	/**
	 * Daemon worker owned by a single socket listener, so a slow listener delays only its own keys
	 * and not the fan-out thread or other listeners.
	 */
	private static class SocketClearCacheThread extends Thread {
		private class Monitor {
			private Queue<CacheKey> keys = new LinkedList<CacheKey>();

			public synchronized void push(CacheKey key) {
				keys.add(key);
				notifyAll();
			}

			public synchronized CacheKey poll() {
				// The one-second timed wait lets a closed worker notice the change within a second
				// even when no key is ever pushed.
				while (keys.isEmpty() && open) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
					}
				}
				// Once closed, this returns null rather than a pending key, and run stops before
				// handing anything to the listener.
				if (open)
					return keys.poll();
				return null;
			}
		}

		private volatile boolean open = true;
		public final Monitor monitor = new Monitor();
		private ListenerContainer listener;

		public SocketClearCacheThread(ListenerContainer listener) {
			super("SocketClearCacheThread");
			this.listener = listener;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (open) {
				try {
					CacheKey key = monitor.poll();
					if (open)
						listener.handle(key);
					else
						return;
				} catch (Exception e) {
					Logga.Crash(e);
				} catch (OutOfMemoryError e) {
					throw e;
				} catch (Error e) {
					Logga.Crash(e);
				}
			}
		}

		public void close() {
			open = false;
		}
	}

	private class ClearCacheThread extends Thread {
		public ClearCacheThread() {
			super("ServerCache-ClearCacheThread");
			setDaemon(true);
		}

		public void run() {
			while (true) {
				try {
					// Blocks until the shared monitor yields a key together with the socket id it
					// came from, which is 0 when it was added without one.
					Tuple<CacheKey, Integer> tuple = monitor.poll();
					CacheKey key = tuple.getFirst();
					int socketId = tuple.getSecond();

					Map<ListenerContainer, Integer> _socketListeners = null;
					// Copies the listener map under its lock so that delivery below runs without
					// holding it, while register and unregister can still change the map.
					synchronized (socketListeners) {
						_socketListeners = new TreeMap<ListenerContainer, Integer>(socketListeners);
					}

					for (ListenerContainer listener : _socketListeners.keySet()) {
						// A key raised on a socket is not echoed back to listeners registered for
						// that same socket, e.g. a key added with socket 12 goes to the listeners
						// on sockets 0 and 5 but not to those on 12.
						if (_socketListeners.get(listener) != socketId) {
							try {
								// A listener unregistered after the snapshot has no worker left,
								// so the exception is logged for that listener alone and the
								// others still receive the key.
								clearThreads.get(listener).monitor.push(key);
							} catch (Exception e) {
								Logga.Crash(e);
							}
						}
					}
				} catch (Exception e) {
					Logga.Crash(e);
					try {
						// The pause keeps a failure that repeats from flooding the log in a tight
						// loop.
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
					}
				} catch (OutOfMemoryError e) {
					throw e;
				} catch (Error e) {
					Logga.Crash(e);
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
					}
				}

			}
		}
	}

	private class DirtyPoller extends Thread {
		/**
		 * Above this many dirty rows, the whole taint is cleared with one key instead of one key
		 * per row.
		 */
		private static final int MASSPOLL_LIMIT = 1000;

		public DirtyPoller() {
			super("Dirty Poller Thread");
			setDaemon(true);
		}

		public void run() {
			// Set after a failure, so only the first of consecutive failures is logged as a crash
			// and later ones are logged as debug until a round succeeds and resets it.
			boolean crashed = false;

			while (true) {
				try {
					while (true) {
						try {
							Thread.sleep(5000L);
						} catch (InterruptedException e) {
							Logga.Crash(e);
						}

						// Only poll while the sub server is in the OK state
						if (Context.getContext() instanceof SubServerContext) {
							// Contexts that are not sub server contexts always poll, while a sub
							// server in any other state skips this round and sleeps again.
							boolean ok = ((SubServerContext) Context.getContext()).getFSM().getState() == SubServerFSM.SubServerStates.OK;
							if (!ok) {
								continue;
							}
						}

						DataSet ds = pollDirtyMatches.runQuery();
						// For example, 1500 dirty match rows produce a single match key, while 40
						// rows produce 40 match_id keys, each carrying its cup id.
						if (ds.getSize() > MASSPOLL_LIMIT) {
							Logga.Debug("Cache", "Massive amount of dirty matches, clearing all the matchcache at once!");
							handle(new CacheKey(Taints.match));
						} else {
							while (ds.next()) {
								handle(new CacheKey(ds.getInt("cupId"), Taints.match_id, ds.getInt("matchId")));
							}
						}
						ds = pollDirtyConferences.runQuery();
						if (ds.getSize() > MASSPOLL_LIMIT) {
							Logga.Debug("Cache", "Massive amount of dirty conferences, clearing all the conferencecache at once!");
							handle(new CacheKey(Taints.division));
						} else {
							while (ds.next()) {
								handle(new CacheKey(ds.getInt("cupId"), Taints.division_id, ds.getInt("conferenceId")));
							}
						}
						ds = pollDirtyPlayoffs.runQuery();
						if (ds.getSize() > MASSPOLL_LIMIT) {
							Logga.Debug("Cache", "Massive amount of dirty playoffs, clearing all the playoffcache at once!");
							handle(new CacheKey(Taints.playoff));
						} else {
							while (ds.next()) {
								handle(new CacheKey(ds.getInt("cupId"), Taints.playoff_id, ds.getInt("playoffId")));
							}
						}
						crashed = false;
					}
				} catch (Exception e) {
					// After any exception the outer loop re-enters the inner one, which sleeps
					// first, so polling is retried every five seconds.
					if (!crashed) {
						Logga.Crash(e);
						crashed = true;
					} else {
						Logga.Debug("DirtyPoller", "DirtyPoller still not working due to: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Queue shared by all handle paths, keeping the socket id for each key beside the queue.
	 */
	private static class Monitor {
		private Queue<CacheKey> keys = new LinkedList<CacheKey>();
		private Map<CacheKey, Integer> keySockets = new HashMap<CacheKey, Integer>();

		public synchronized void add(CacheKey key, int socketId) {
			keys.add(key);
			// If an equal key is added again before it is polled, its socket id is overwritten,
			// and the second queue entry later finds no mapping in poll and is skipped, so the key
			// goes out only once, under the later id.
			keySockets.put(key, socketId);
			notifyAll();
		}

		public synchronized void add(CacheKey key) {
			add(key, 0);
		}

		public synchronized Tuple<CacheKey, Integer> poll() {
			while (true) {
				if (keys.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				CacheKey key = keys.poll();
				// A null here means the entry was already consumed through an earlier duplicate,
				// so the loop goes on to the next queued key.
				Integer i = keySockets.remove(key);
				if (i != null)
					return Tuple.create(key, i);
			}
		}
	}

	private Monitor monitor = new Monitor();

	/**
	 * Maps each socket listener container to the socket id it was registered for, kept sorted so
	 * that fan-out follows the containers' ordering.
	 */
	private Map<ListenerContainer, Integer> socketListeners = Collections.synchronizedSortedMap(new TreeMap<ListenerContainer, Integer>());
	private Map<ListenerContainer, SocketClearCacheThread> clearThreads = Collections.synchronizedMap(new HashMap<ListenerContainer, SocketClearCacheThread>());

	public ServerCacheManager() {
		new ClearCacheThread().start();
		new DirtyPoller().start();

		Timer clearCacheTimer = new Timer("ClearCacheTimer", true);
		Calendar calendar = Calendar.getInstance();
		// Only hour and minute are set, so seconds and milliseconds stay as they are now. Built at
		// 10:30, the first run falls at 04:00 tomorrow; built at 02:15, it falls at 04:00 today.
		calendar.set(Calendar.HOUR_OF_DAY, 4);
		calendar.set(Calendar.MINUTE, 0);
		if (calendar.before(Calendar.getInstance())) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		Logga.Debug("CacheManager", "Schedule ClearCacheTask");
		// Repeats every 86,400,000 ms, which is 24 hours.
		clearCacheTimer.schedule(new ClearCacheTask(this), calendar.getTime(), (1000 * 60 * 60 * 24));
	}

	public void clear(CacheKey key) {
		handle(key);
	}

	/*
	 * Clears the cache for both this server, i.e. this jvm, and all other jvms, through the Postbox.
	 */
	public void broadcastClear(CacheKey key) {
		if (key.taint == Taints.general && key.getCupId() == 0) {
			// A general key with cup id 0 is logged as a crash but is still cleared and broadcast.
			Logga.Crash(new RuntimeException("Clearing general with cupId 0"));
		}
		clear(key);
		Postbox.me().send(key, "CLEAR");
	}

	@Override
	public void handle(CacheKey key) {
		super.handle(key);
		monitor.add(key);
	}

	public void handle(CacheKey key, int socketId) {
		super.handle(key);
		// Tags the key with the socket id so that the fan-out thread skips the listeners
		// registered for that socket.
		monitor.add(key, socketId);
	}

	@Override
	public void clearAll() {
		super.clearAll();
		// Socket listeners learn of a full clear through a key with cup id 0 and the all taint.
		monitor.add(new CacheKey(0, Taints.all));
	}

	public void register(CacheManagerListener listener, CacheManager.CacheListenerPriorities priority, int socketId) {
		ListenerContainer lc = new ListenerContainer(listener, priority);
		SocketClearCacheThread thread = new SocketClearCacheThread(lc);
		thread.start();
		// The worker is stored before the listener becomes visible in socketListeners, so the
		// fan-out thread always finds a worker for any listener it can see.
		clearThreads.put(lc, thread);

		synchronized (socketListeners) {
			socketListeners.put(lc, socketId);
		}
	}

	@Override
	public void unregister(CacheManagerListener listener) {
		super.unregister(listener);
		List<ListenerContainer> lcs = null;
		synchronized (socketListeners) {
			lcs = new ArrayList<ListenerContainer>(socketListeners.keySet());
		}
		// Every container wrapping the listener is removed and its worker closed, which ends the
		// worker thread within about a second.
		for (ListenerContainer lc : lcs) {
			if (lc.has(listener)) {
				synchronized (socketListeners) {
					socketListeners.remove(lc);
				}
				if (clearThreads.containsKey(lc)) {
					clearThreads.remove(lc).close();
				}
			}
		}
	}
}
