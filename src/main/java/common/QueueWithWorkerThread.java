/*
 * Runs subclass-defined handling of queued items on one background daemon thread started by the
 * constructor, so offer returns at once and items are handled one at a time in FIFO order.
 */
package common;

import common.log.Logga;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class QueueWithWorkerThread<T> {


	private class WorkerThread extends Thread {

		public WorkerThread(String name) {
			super("WorkerThread for " + name);
			setDaemon(true); // avsluta även om denna är aktiv
		}

		public void run() {
			// Loops forever; an exception from handle is logged and the next item is taken, so one
			// bad item cannot stop the worker.
			while(true) {
				try {
					T t = queue.take();

					try {
						handle(t);
					} catch(Exception x) {
						Logga.Crash(x);
					}
				} catch(InterruptedException e) {
					// ignoreras, tråden fortsätter vänta på nästa element
				}
			}
		}
	}

	protected abstract void handle(T t);

	private BlockingQueue<T> queue = new LinkedBlockingQueue<T>();
	private WorkerThread workerThread;

	public QueueWithWorkerThread(String name) {
		workerThread = new WorkerThread(name);
		workerThread.start();
	}

	public void offer(T t) {
		queue.offer(t);
	}

}
