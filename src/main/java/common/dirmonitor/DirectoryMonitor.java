/*
 * Polls one directory on a java.util.Timer thread every 2000 ms, starting immediately, and tells
 * listeners which entries were added, modified or deleted. ScanTask keeps a map from each file to
 * its lastModified value from the previous scan. It compares the new listing against that map and
 * then replaces it, so the first scan reports every existing entry as Added.
 */
package common.dirmonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DirectoryMonitor {
	private class ScanTask extends TimerTask {
		private Map<File, Long> fileTimes = new HashMap<File, Long>();
		private File directory;
		public ScanTask(File directory) {
			this.directory = directory;
		}
		@Override
		public void run() {
			// listFiles returns null when the path is not a directory or an I/O error occurs. In
			// that case the scan is skipped and the old snapshot is kept, so nothing is reported
			// as Deleted.
			File[] files = directory.listFiles();
			if (files == null) {
				return;
			}
			
			react(files);
			
			fileTimes.clear();
			for (File file : files) {
				fileTimes.put(file, file.lastModified());
			}
		}
		public void react(File[] fileArray) {
			List<File> files = Arrays.asList(fileArray);
			
			for (File file : files) {
				if (!fileTimes.containsKey(file)) {
					notifyEvent(Event.Added, file);
				} else if (file.lastModified() != fileTimes.get(file)) {
					notifyEvent(Event.Modified, file);
				}
			}
			
			for (File file : fileTimes.keySet()) {
				if (!files.contains(file)) {
					notifyEvent(Event.Deleted, file);
				}
			}
		}
		
	}
	
	public static enum Event {
		Added, Modified, Deleted
	}
	
	private File directory;
	private int interval;
	private Timer timer;
	private List<DirectoryListener> listeners = new ArrayList<DirectoryListener>();
	
	public DirectoryMonitor(File directory) {
		this.directory = directory;
		interval = 2000;
		timer = new Timer();
	}
	
	/**
	 * Each call schedules another ScanTask with its own empty snapshot. After cancel, the Timer
	 * rejects further schedules with IllegalStateException.
	 */
	public void start() {
		ScanTask st = new ScanTask(directory);
		timer.schedule(st, 0, interval);
	}
	
	public void cancel() {
		timer.cancel();
	}

	public void addListener(DirectoryListener dl) {
		listeners.add(dl);
	}
	
	private void notifyEvent(Event event, File file) {
		for (DirectoryListener l : listeners) {
			l.handle(event, file);
		}
	}
}
