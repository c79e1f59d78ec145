package common.server;

import common.cache.CacheManager;
import common.cache.SocketCacheManager;
import common.context.Context;
import common.context.SatelliteServerContext;
import common.context.ServerContext;
import common.context.SubServerContext;
import common.log.Logga;
import common.task.Task;

import db.ConnectionHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Monitor for controlling tasks executed by the server Refines the tasks to
 * hand over to the server thread pool.
 * 
 * The locks are a bit messy, assumes that lock(int)/unlock will be constantly
 * called by the same thread (from the SocketThread)
 */
public class TaskMonitor {

	private Server server;

	private class TaskThread extends Thread {
		public TaskThread() {
			super("TaskThread");
			this.setDaemon(true);
		}

		@Override
		public void run() {
			while (server.open) {
				ServerTask tw = poll();

				Context.getContext().setUserId(tw.getTask().userId);
				Context.getContext().setCupId(tw.getTask().cupId);
				Context.getContext().setLanguageId(tw.getTask().languageId);
				Context.getContext().setReadInBulk(tw.getTask().readInBulk);
				CacheManager.set(new SocketCacheManager(tw));
				Server.setRunningSocket(tw.getSocketThread());
				tw.run();
				Server.resetRunningSocket();
				CacheManager.reset();
				Context.getContext().setUser(null);
				Context.getContext().setCupId(0);
			}

		}
		
		@Override
		public String toString() {
			return getId() + "";
		}
	}

	public TaskMonitor(Server server, int count) {
		this.server = server;
		for (int i = 0; i < count; i++) {
			TaskThread tt = new TaskThread();
			tt.start();
			workers.add(tt);
		}
		Logga.Debug("Server", "TaskMonitor initiated with " + count + " worker threads");
	}

	private Set<TaskThread> workers = new HashSet<TaskThread>();
	private Queue<ServerTask> tasks = new LinkedList<ServerTask>();
	private Map<Integer, Thread> locks = new HashMap<Integer, Thread>();
	private Map<Thread, Queue<ServerTask>> lockedTasks = new HashMap<Thread, Queue<ServerTask>>();

	/**
	 * Add a Task to the queue
	 * 
	 * @param task
	 */
	public synchronized void add(SocketThread thread, Task task) {
		if (locks.containsKey(thread.id)) {
			// Unlike the non-locked queue of tasks, this will be processed by
			// the same thread no need to worry about locking here
			lockedTasks.get(locks.get(thread.id)).add(new ServerTask(thread, task, this));
		} else {
			tasks.add(new ServerTask(thread, task, this));
		}
		notifyAll();
	}

	/**
	 * Poll for a new ServerTask to handle
	 * 
	 * @return the new ServerTask
	 */
	private synchronized ServerTask poll() {
		Queue<ServerTask> queue = getQueue();
		try {
			while (queue.isEmpty()) {
				this.wait();
				queue = getQueue();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return queue.poll();
	}

	private Queue<ServerTask> getQueue() {
		Thread t = Thread.currentThread();
		if (lockedTasks.containsKey(t)) {
			return lockedTasks.get(t);
		} else {
			return tasks;
		}
	}

	/**
	 * Called by the socketthread to hand over control to the thread that calls
	 * the lock method (if the task from the socketrequires a database
	 * connection)
	 * 
	 * @param socketId
	 */
	public synchronized void lock(int socketId) {
		if (locks.containsKey(socketId)) {
			return;
		}
		Thread thread = Thread.currentThread();
		locks.put(socketId, thread);
		lockedTasks.put(thread, new LinkedList<ServerTask>());
		Logga.Debug("Server", "Locked socket " + socketId + " to thread " + thread.getId());
	}

	/**
	 * Called by the socketthread to run tasks from the queue (if the task from
	 * the socket required a database connection) Can only be called by the
	 * locker thread
	 * 
	 * @param socketId
	 */
	public synchronized void unlock(int socketId) {
		if (!locks.containsKey(socketId)) {
			return;
		}
		Thread thread = locks.remove(socketId);
		if (thread != Thread.currentThread()) {
			throw new RuntimeException("Socket has to be unlcoked by the locking thread");
		}
		tasks.addAll(lockedTasks.remove(thread));
		Logga.Debug("Server", "Unlocked socket " + socketId + " from thread " + thread.getId());
		notifyAll();
	}

	/**
	 * Called by the socketthread if it lost it's connection to the client It
	 * will unlock the socket without demanding that it can only be called by
	 * the locker thread
	 * 
	 * @param socketId
	 */
	public synchronized void forcedUnlock(int socketId) {
		if (!locks.containsKey(socketId)) {
			return;
		}
		Thread thread = locks.remove(socketId);
		lockedTasks.remove(thread);
		// Sub and satellite servers run this server too, each with its own context.
		Context context = Context.getContext();
		ConnectionHandler ch = context instanceof SubServerContext ? ((SubServerContext) context).getConnectionHandler()
				: context instanceof SatelliteServerContext ? ((SatelliteServerContext) context).ch : ((ServerContext) context).ch;
		ch.rollback(thread);
		notifyAll();
	}

	public synchronized void log() {
		/* Build log message */
		String s = "";
		s += "Taskmonitor status:\n * Current general tasks:\n";
		for (ServerTask t : tasks) {
			s += "   * " + t.getTask() + "\n";
			s += "     socketId: " + t.socketId;
		}
		s += "\n\n * Current locks:\n";
		for (int i : locks.keySet()) {
			s += "   * socketId:" + i;
			s += " thread: " + locks.get(i) + "\n";
			for (ServerTask t : lockedTasks.get(locks.get(i))) {
				s += "     * " + t.getTask() + "\n";
				s += "       socketId: " + t.socketId;
			}
		}
		s += "\n\n * Workers (not waiting):\n";
		for (TaskThread thread : workers) {
			StackTraceElement[] trace = thread.getStackTrace();
			if (!(thread.getState() == Thread.State.WAITING && trace[2].getClassName().contains("TaskMonitor") && trace[2].getMethodName().contains("poll"))) {
				s += "   * " + thread;
				s += " state:" + thread.getState() + "\n";
				s += "     Top of stack: " + trace[0] + "\n";
				for (int i = 1; i < trace.length; i++) {
					s += "                   " + trace[i] + "\n";
				}
			}
		}

		Logga.Debug("TaskMonitor", s);
	}
}
