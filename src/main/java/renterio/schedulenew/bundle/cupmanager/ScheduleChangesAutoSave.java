/*
 * Persists pending schedule changes to a per-cup file in the working directory and reloads them
 * when constructed. Callers mark changes dirty through setDirty. A daemon thread waits on the
 * shared Monitor, snapshots the changes map under its lock, serializes it and overwrites the file.
 * waitUntilFinished blocks a caller until the latest dirty mark has been written and the thread is
 * idle again.
 */
package renterio.schedulenew.bundle.cupmanager;

import common.Util;
import common.context.Context;
import common.log.Logga;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Entity;

public class ScheduleChangesAutoSave {
	private ScheduleChanges changes;

	public class AutoSaveThread extends Thread {
		public AutoSaveThread() {
			super("ScheduleChangesAutoSaveThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				monitor.waitForDirty();
				HashMap<Entity, ScheduleChange> copy = null;
				// The map is copied under its own lock, so serialization and the file write run
				// without holding that lock.
				synchronized (changes.changes) {
					copy = new HashMap<Entity, ScheduleChange>(changes.changes);
				}
				String value = Util.fromObject(copy);
				try {
					// FileWriter truncates the file, so it holds only the newest snapshot; a
					// failed write is logged and the loop keeps waiting.
					FileWriter writer = new FileWriter(file);
					writer.write(value);
					writer.close();
				} catch (IOException e) {
					Logga.Crash(e);
				}
			}
		}
	}

	public static class Monitor {
		private boolean dirty;
		// True while the save thread is idle, waiting for new changes
		private boolean waiting;

		public synchronized void waitForDirty() {
			while (!dirty) {
				waiting = true;
				notifyAll();
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			// Clearing dirty here makes several setDirty calls made before the thread wakes
			// produce a single save.
			waiting = false;
			dirty = false;
		}

		public synchronized void setDirty() {
			dirty = true;
			notifyAll();
		}

		// Blocks until the save thread has written pending changes and is idle again
		public synchronized void waitUntilFinished() {
			// waiting becomes true again only when the thread re-enters waitForDirty after
			// writing, so this also waits out a save already in progress.
			while (!waiting || dirty) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private Monitor monitor = new Monitor();
	private File file;

	public ScheduleChangesAutoSave(ScheduleChanges changes) {
		this.changes = changes;
		file = new File(".autoSave_" + Context.getContext().getCup().getId());
		if (file.exists()) {
			// Restore changes left over from a previous session
			try {
				FileInputStream i = new FileInputStream(file);
				String data = Util.readStream(i);
				i.close();
				if (!data.isEmpty()) {
					@SuppressWarnings("unchecked")
					Map<Entity, ScheduleChange> map = (Map<Entity, ScheduleChange>) Util.toObject(data);
					if (map != null && map.size() > 0) {
						changes.changes.putAll(map);
						changes.refresh(null);
					}
				}
			} catch (FileNotFoundException e) {
				Logga.Crash(e);
			} catch (IOException e) {
				Logga.Crash(e);
			} catch (Exception e) {
				Logga.Crash(e);
			} catch (Error e) {
				Logga.Crash(e);
			}
		} else {
			try {
				// An empty file is skipped on the next load by the isEmpty check.
				file.createNewFile();
			} catch (IOException e) {
				Logga.Crash(e);
			}
		}
		new AutoSaveThread().start();
	}

	public void setDirty() {
		monitor.setDirty();
	}

	public void waitUntilFinished() {
		monitor.waitUntilFinished();
	}
}
