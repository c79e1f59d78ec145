/*
 * Stores a counter in a file using two steps. begin writes the value to a scratch file and
 * atomically renames it to a .pending file; commit then atomically renames .pending over the main
 * file. A .pending file found at construction means a begin was never committed, and the
 * InconsistencyStrategy decides whether to drop it, commit it, drop it and increment, throw, or
 * keep it. Every begin must be followed by a commit; getAndIncrement and set do both under the
 * object lock.
 */
package common;

import common.log.ConsoleLoggaHandler;
import common.log.Logga;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A long that is saved atomically.
 *
 */
public class AtomicFileLong {
	public static enum InconsistencyStrategy { rollback, rollforward, increment, nothing, crash };

	public static class AtomicFileInconsistentException extends Exception { }
	private File file;
	private File pendingFile;

	private File pendingPendingFile;

	private Long pendingValue;

	private Long committedValue;

	public AtomicFileLong(final String filename, final InconsistencyStrategy inconsistencyStrategy) throws IOException, AtomicFileInconsistentException {
		file = new File(filename);
		pendingFile = new File(filename + ".pending");
		pendingPendingFile = new File(filename + ".pending.pending");
		if (pendingPendingFile.exists()) {
			// A scratch file left by an interrupted begin never became pending, so it is
			// discarded.
			pendingPendingFile.delete();
		}
		pendingValue = read(pendingFile);
		committedValue = read(file);
		
		// When neither file yields a value, the counter starts at 0 and is committed, which also
		// clears pendingValue so the check below finds the state consistent.
		if (committedValue == null && pendingValue == null) {
			begin(0);
			commit();
		}
	
		boolean consistent = (pendingValue == null);
		if (!consistent) {
			Logga.Debug("AtomicFileLong", filename + " inconsistent (pending file exists). Will do " + inconsistencyStrategy + " (commited: " + committedValue + " Pending: " + pendingValue + ")");
			if (inconsistencyStrategy == InconsistencyStrategy.rollback) {
				rollback();
			} else if (inconsistencyStrategy == InconsistencyStrategy.rollforward) {
				rollforward();
			} else if (inconsistencyStrategy == InconsistencyStrategy.increment) {
				// With committed 5 and pending 6, increment drops the 6 and then writes and
				// commits 5+1, ending at 6 through a fresh write.
				rollback();
				getAndIncrement();
			} else if (inconsistencyStrategy == InconsistencyStrategy.crash) {
				throw new AtomicFileInconsistentException();
			} else if (inconsistencyStrategy == InconsistencyStrategy.nothing) {
				// Leaves the inconsistent state as it is
			}
		}
	}
	
	public void commit() throws IOException {
		// ATOMIC_MOVE swaps the main file to the new value in one step; it throws if no pending
		// file exists or the filesystem cannot rename atomically.
		Files.move(pendingFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		committedValue = pendingValue;
		pendingValue = null;
	}
	
	public void beginIncrement() throws IOException {
		// committedValue is null when the main file gave no value and a pending value was rolled
		// back or left in place; the next value is then 1.
		begin((committedValue == null) ? 1 : committedValue+1);
	}
	
	private void begin(long value) throws IOException {
		pendingValue = value;
		// Write the value to the pending-pending file first
		FileOutputStream fos = new FileOutputStream(pendingPendingFile);
		String s = "" + value;
		// The value is stored as decimal text in the platform's default charset.
		fos.write(s.getBytes());
		fos.flush();
		fos.close();

		// Atomically move it into the pending file
		
		Files.move(pendingPendingFile.toPath(), pendingFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	public synchronized long getAndIncrement() throws IOException {
		beginIncrement();
		commit();
		// Returns the newly committed value: from 5 the counter moves to 6 and 6 is returned.
		return committedValue;
	}

	public synchronized void set(long queryId) throws IOException {
		begin(queryId);
		commit();
	}

	public Long getPendingValue() {
		return pendingValue;
	}
	
	public long getCurrentValue() {
		// Unboxing throws NullPointerException while committedValue is null.
		return committedValue;
	}

	private Long read(final File f) {
		try {
			FileInputStream fis = new FileInputStream(f);
			String content = Util.readStream(fis);
			fis.close();
			// Only IOException, such as a missing file, is turned into null.
			return Util.toLong(content);
		} catch (IOException e) {
			return null;
		}
	}

	private void rollback() {
		if (pendingPendingFile.exists()) {
			pendingPendingFile.delete();
		}
		pendingFile.delete();
		pendingValue = null;
	}

	private void rollforward() throws IOException {
		// Commits the pending file read at construction, so its value becomes the committed one.
		commit();
	}

	public static void main(String args[]) throws IOException, AtomicFileInconsistentException {
		Logga.get().addHandler(new ConsoleLoggaHandler());
		// The second beginIncrement is never committed, so the next run finds a pending file and
		// rolls it forward.
		AtomicFileLong queryIds = new AtomicFileLong("queryid", InconsistencyStrategy.rollforward);
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
		queryIds.beginIncrement();
		runQuery();
		queryIds.commit();
		System.out.println("Committed query id: " + queryIds.getCurrentValue() + " Pending: " + queryIds.getPendingValue());
		queryIds.beginIncrement();
		runQuery();
		System.out.println("Committed query id: " + queryIds.getCurrentValue() + " Pending: " + queryIds.getPendingValue());
		
	}

	private static void runQuery() {
	}

	public void copyTo(final File dump_queryid_file) throws IOException {
		Util.copyFile(file, dump_queryid_file);
	}
}
