/*
 * Creates, stores, prunes, downloads and restores PostgreSQL dumps in the dumps directory, each
 * named after the query ID current when it was taken. A dump is written to a .pending file and
 * atomically renamed to its committed name once complete, so the name tells whether a dump is
 * finished. dumpLock serializes the start of dump creation, while fileSystemLock guards listing,
 * creating, renaming and deleting files. The singleton schedules a daily purge and a daily dump on
 * a background thread, and getOrMakeDump lets callers reuse a recent dump instead of producing a
 * new one.
 */
package db.state;

import com.google.common.base.Function;
import com.google.common.io.CountingInputStream;

import common.PasswordManager;
import common.Util;
import common.log.Logga;

import db.ConnectionHandler;
import db.DataSet;
import db.DatabaseException;
import db.DistributedDatabase;
import db.Query;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DatabaseDumpManager {

	private static Query query_getSequenceValue = new Query(DatabaseDumpManager.class, 0, "SELECT last_value FROM %s");

	public static class GetSequenceValueQuery implements Function<String, Integer> {

		@Override
		public Integer apply(String sequenceName) {
			return query_getSequenceValue.getIntValue(sequenceName);
		}

	}

	/**
	 * Reads the sequence on a caller-supplied connection. An empty result raises an error.
	 * DatabaseException is wrapped in RuntimeException because Function.apply cannot throw checked
	 * exceptions.
	 */
	public static class GetSequenceValueQueryConnectionHandler implements Function<String, Integer> {

		private ConnectionHandler ch;

		public GetSequenceValueQueryConnectionHandler(ConnectionHandler ch) {
			this.ch = ch;
		}

		@Override
		public Integer apply(String sequenceName) {
			try {
				DataSet ds = ch.runQuery(query_getSequenceValue, Collections.singletonList(Util.toParameter(sequenceName)));
				if (!ds.next()) throw new DatabaseException("Got zero rows from currval() when reading sequence value!");
				return ds.getInt();
			} catch (DatabaseException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static DatabaseDumpManager instance;

	/**
	 * Created lazily on first call, and creating it starts the scheduled purge and dump.
	 */
	public static DatabaseDumpManager me() {
		if (instance == null)
			instance = new DatabaseDumpManager();
		return instance;
	}

	private static String makeFilename(long queryId, boolean pending) {
		// Example: query ID 42 gives dump.42.sql, or dump.42.sql.pending while it is being
		// written. DatabaseDumpFile.parse reverses this.
		return "dump." + queryId + ".sql" + (pending ? ".pending" : "");
	}

	private File dumpDir;
	private ScheduledExecutorService executor;
	private Object dumpLock;
	private Object fileSystemLock;
	/**
	 * Runs daily and always makes a fresh dump without reuse. Any exception is logged through
	 * Logga.Crash instead of escaping the runnable.
	 */
	private Runnable dumpDatabase = new Runnable() {

		@Override
		public void run() {
			try {
				System.out.println("Will dump database (time is " + new Date() + ")");
				DatabaseDumpFile f = makeDump(new GetSequenceValueQuery());
				System.out.println("Database dump done for queryid " + f.queryId + " (time is " + new Date() + ")");
			} catch (Exception e) {
				Logga.Crash(e);
			}
		};

	};
	private Runnable purgeDumps = new Runnable() {

		@Override
		public void run() {
			purge();
		}

	};

	private DatabaseDumpManager() {
		dumpDir = new File("dumps");
		// With a single thread, the scheduled purge and dump run one after the other, never at the
		// same time.
		executor = Executors.newSingleThreadScheduledExecutor();
		dumpLock = new Object();
		fileSystemLock = new Object();

		dumpDir.mkdirs();

		Util.scheduleDaily(executor, purgeDumps, 3, 0);
		Util.scheduleDaily(executor, dumpDatabase, 4, 0);
	}

	public File getFile(long queryId) {
		return new File(dumpDir, makeFilename(queryId, false));
	}

	/**
	 * Returns all (committed & pending) dumps, in ascending order.
	 */
	public List<DatabaseDumpFile> list() {
		synchronized (fileSystemLock) {
			// Pending and committed dumps are listed together, and sorting by query ID puts the
			// newest last.
			String[] files = dumpDir.list();
			List<DatabaseDumpFile> dumps = new ArrayList<>();
			for (String f : files) {
				DatabaseDumpFile dump = DatabaseDumpFile.parse(f);
				if (dump != null)
					dumps.add(dump);
			}
			Collections.sort(dumps);
			return dumps;
		}
	}

	/**
	 * Returns the latest dump based on its query ID.
	 */
	public DatabaseDumpFile getLatest() {
		synchronized (fileSystemLock) {
			List<DatabaseDumpFile> dumps = list();
			if (dumps.isEmpty())
				return null;
			// The result may be a pending dump that is still being written.
			return dumps.get(dumps.size() - 1);
		}
	}

	/**
	 * Returns the latest dump _only if_ the query ID is after the specified
	 * query ID.
	 */
	public DatabaseDumpFile getLatestAfter(long queryId) {
		synchronized (fileSystemLock) {
			DatabaseDumpFile dump = getLatest();
			if (dump == null)
				return null;
			// The dump must be strictly newer: a dump at exactly queryId gives null.
			if (dump.queryId > queryId)
				return dump;
			else
				return null;
		}
	}

	/**
	 * Concurrent purge calls wait for each other through this instance's monitor; neither dumpLock
	 * nor fileSystemLock is held for the deletions.
	 */
	private synchronized void purge() {
		// The number of committed dumps to keep.
		final int keep = 1;

		List<DatabaseDumpFile> dumps = list();

		Iterator<DatabaseDumpFile> it = dumps.iterator();
		while (it.hasNext()) {
			// Pending dumps are removed from the list, so this method never deletes them.
			if (it.next().pending) // We don't manage pending dumps.
				it.remove();
		}

		// Example: committed 10, 20 and 30 plus pending 40 deletes 10 and 20. With no committed
		// dumps, size - keep is -1 and nothing is deleted.
		for (int i = 0; i < dumps.size() - keep; i++) { // purge everything but
														// the last [keep]
			DatabaseDumpFile dump = dumps.get(i);
			new File(dumpDir, makeFilename(dump.queryId, dump.pending)).delete();
		}
	}

	public DatabaseDumpFile makeDump(Function<String, Integer> getSequenceValue)
			throws DistributedDatabase.DumpException, DatabaseException {
		// afterQueryId 0 with reuse off, so a new dump is produced every time.
		return getOrMakeDump(0, false, getSequenceValue);
	}

	public DatabaseDumpFile getOrMakeDump(long afterQueryId, Function<String, Integer> getSequenceValue)
			throws DistributedDatabase.DumpException, DatabaseException {
		// Reuse on: an existing newer dump that is still usable is returned instead.
		return getOrMakeDump(afterQueryId, true, getSequenceValue);
	}

	/**
	 * Returns (making it if necessary) a dump for the specified query ID. If
	 * reuseDumps is true, then this method will NOT make a new dump if there
	 * already exists a dump that matches the specified criteria - instead,
	 * it will return the already existing dump.
	 */
	private DatabaseDumpFile getOrMakeDump(long afterQueryId, boolean reuseDumps,
			Function<String, Integer> getSequenceValue)
					throws DistributedDatabase.DumpException, DatabaseException {
		File pendingFile = null, committedFile = null;
		DatabaseDumpFile dump = null;
		Process p = null;
		int entityseq_value = 0, texts_id_seq_value = 0, recurringseq_value = 0, scheduleseq_value = 0;
		int result;
		synchronized (dumpLock) {
			if (reuseDumps) {
				// Look for an existing dump newer than the requested query ID.
				dump = getLatestAfter(afterQueryId);
				// A dump is usable only if this server can still replay every query after its ID,
				// as CanCatchupTask checks.
				if (dump != null && CanCatchupTask.canCatchupFrom(dump.queryId)) {
					// Recheck whether is still isPending, because the other
					// thread could have computed it.
					Boolean pending = recheckIsPending(dump.queryId);
					// Another caller may have started this dump and be waiting on pg_dump outside
					// dumpLock. This loop polls once a second, holding dumpLock, until the
					// .pending file is gone.
					while (pending != null && pending) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						pending = recheckIsPending(dump.queryId);
					}
					if (pending == null) {
						// This shouldn't really happen to the last dump we
						// made...
						throw new DistributedDatabase.DumpException("disappeared");
					} else {
						return dump;
					}
				}
			}

			try {
				// The query ID, the four sequence values and the pg_dump start are all taken while
				// taints are locked. unlockTaints runs in finally on every path.
				DistributedDatabase.me().lockTaints();

				long queryId = DistributedDatabase.me().getQueryId().getCurrentValue();
				pendingFile = new File(dumpDir, makeFilename(queryId, true));
				committedFile = new File(dumpDir, makeFilename(queryId, false));
				dump = new DatabaseDumpFile(queryId, true);

				synchronized (fileSystemLock) {
					// The empty .pending file marks the dump as in progress for list and
					// recheckIsPending.
					pendingFile.createNewFile();
				}

				entityseq_value = getSequenceValue.apply("entityseq");
				texts_id_seq_value = getSequenceValue.apply("texts_id_seq");
				recurringseq_value = getSequenceValue.apply("sched.recurringseq");
				scheduleseq_value = getSequenceValue.apply("sched.scheduleseq");

				Logga.Debug("Dump", "Before dump, sequences had these values: " + "entityseq: " + entityseq_value + ", "
						+ "texts_id_seq: " + texts_id_seq_value + ", " + "recurringseq: " + recurringseq_value + ", "
						+ "scheduleseq: " + scheduleseq_value + ", ");

				// -C puts CREATE DATABASE and a reconnect into the dump. Three request log tables
				// are excluded, and the output goes straight into the pending file.
				p = Runtime.getRuntime().exec("pg_dump -C --disable-triggers -T requestslog -T requestslog_person -T externalrequestslog -h localhost -U cupman cupman -f "
						+ pendingFile.getAbsolutePath());
			} catch (Exception e) {
				synchronized (fileSystemLock) {
					pendingFile.delete();
				}
				throw new DistributedDatabase.DumpException(e);
			} finally {
				DistributedDatabase.me().unlockTaints();
			}

			// dumpLock is released here, before waiting on pg_dump, so another caller can enter
			// and see this dump as pending.
			result = 0;
		}

		try {
			result = p.waitFor();
		} catch (InterruptedException e) {
		}

		Logga.Debug("Dump", "pg_dump is finished!");

		// On a non-zero exit the pending file is deleted and pg_dump's error output becomes the
		// exception message.
		if (result != 0) {
			String error = "unkown error";
			try {
				error = Util.readStream(p.getErrorStream());
			} catch (IOException e) {
			}

			synchronized (fileSystemLock) {
				pendingFile.delete();
			}

			throw new DistributedDatabase.DumpException(error);
		}

		synchronized (fileSystemLock) {
			FileChannel fc = null;
			try {
				fc = FileChannel.open(pendingFile.toPath(), StandardOpenOption.WRITE, StandardOpenOption.READ);

				// pg_dump writes each sequence position as setval('name', value, ...), and the
				// marker ends where the value begins. The value read before the dump is therefore
				// written over those bytes in place. A value of 0 or less leaves the file as
				// pg_dump wrote it.
				if (entityseq_value > 0)
					findThenOverwrite(fc, "entityseq', ", entityseq_value + "");
				if (texts_id_seq_value > 0)
					findThenOverwrite(fc, "texts_id_seq', ", texts_id_seq_value + "");
				if (recurringseq_value > 0)
					findThenOverwrite(fc, "recurringseq', ", recurringseq_value + "");
				if (scheduleseq_value > 0)
					findThenOverwrite(fc, "scheduleseq', ", scheduleseq_value + "");

				fc.close();

				// The atomic rename is the commit: only after it does the file carry its committed
				// name.
				Files.move(pendingFile.toPath(), committedFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
				dump.pending = false;
			} catch (IOException e) {
				// On failure the channel is closed and the pending file deleted before rethrowing
				// as DumpException.
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e1) {
						// no recovery
						pendingFile.delete();
						Logga.Crash(e1);
						throw new DistributedDatabase.DumpException(e);
					}
				}
				pendingFile.delete();
				throw new DistributedDatabase.DumpException(e);
			}
		}

		// Delete old versions of the database, if necessary.
		purge();

		return dump;
	}

	private static void findThenOverwrite(FileChannel fc, String findString, String write) throws IOException {

		// findPos counts the marker bytes matched so far and carries over between chunks, so a
		// marker split across two reads is still found. A mismatching byte resets it to 0.
		int findPos = 0;
		long filePos = 0;

		byte[] find = findString.getBytes();
		int findLength = find.length;

		int counter = 0;

		ByteBuffer bb = ByteBuffer.allocate(100000);
		while (true) {
			int read = fc.read(bb);
			if (read == -1) {
				throw new IOException("Couldn't find " + findString);
			}

			boolean finished = false;

			byte[] array = bb.array();
			for (int i = 0; i < read; i++) {
				byte b = array[i];
				// filePos is the absolute offset just past the current byte, so after a full match
				// it points at the first byte following the marker.
				filePos++;

				// Prints progress once every 100,000,000 bytes scanned.
				if (++counter == 100000000) {
					System.out.println("M: filePos(MB): " + (filePos / (1024 * 1024)));
					counter = 0;
				}
				if (b == find[findPos]) {
					findPos++;
				} else {
					findPos = 0;
				}

				if (findPos == findLength) {
					finished = true;
					break;
				}
			}

			if (finished) {
				Logga.Debug("Dump", "Found " + find + " in dump file, now writing " + write);
				// The positional write leaves the channel's read position unchanged.
				fc.write(ByteBuffer.wrap(write.getBytes()), filePos);
				break;
			}

			// Resets the buffer so the next read fills it from index 0. Only the first read bytes
			// are scanned each time.
			bb.rewind();
		}

		// Rewinds the channel so the next search starts at the beginning of the file.
		fc.position(0);
	}

	/**
	 * Returns true if the specified query ID is pending in the dump dir, false
	 * if it is committed, or null if does not exist. This is not a memory-based
	 * lookup, but rather a real lookup in the dump dir.
	 */
	private Boolean recheckIsPending(long queryId) {
		synchronized (fileSystemLock) {
			// Example: if both files exist the result is true, because pending is checked first.
			boolean pendingExists = new File(dumpDir, makeFilename(queryId, true)).exists();
			boolean committedExists = new File(dumpDir, makeFilename(queryId, false)).exists();
			if (pendingExists) {
				return true;
			} else {
				if (committedExists) {
					return false;
				} else {
					return null;
				}
			}
		}
	}

	public void downloadDump(String parentAddress, DatabaseDumpFile databaseDumpFile) throws IOException {
		File pendingFile = new File(dumpDir, makeFilename(databaseDumpFile.queryId, true));
		File committedFile = new File(dumpDir, makeFilename(databaseDumpFile.queryId, false));
		// Fetches the parent's committed file of the same name over HTTP.
		String remoteCommittedUrl = "http://" + parentAddress + ":8092/dumps/" + committedFile.getName();
		try {
			synchronized (fileSystemLock) {
				// The download goes into a .pending file first, so a partial download is never
				// listed as committed.
				pendingFile.createNewFile();
			}

			URLConnection connection = new URL(remoteCommittedUrl).openConnection();
			String login = DistributedDatabase.DUMP_USER + ":" + PasswordManager.get(PasswordManager.PasswordDomain.webserver).getPassword();
			// HTTP Basic authentication: user and password joined with a colon, encoded as
			// ISO-8859-1 bytes, then Base64.
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.ISO_8859_1)));
			connection.getHeaderField("Content-Length");
			CountingInputStream countingInputStream = new CountingInputStream(connection.getInputStream());
			InputStream is = new BufferedInputStream(countingInputStream);
			OutputStream os = new BufferedOutputStream(new FileOutputStream(pendingFile));
			Util.copyStream(is, os);
			os.close();

			// Rename to committed.
			synchronized (fileSystemLock) {
				// The atomic rename publishes only a completed download.
				Files.move(pendingFile.toPath(), committedFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
			}
		} catch (IOException e) {
			// Any I/O failure removes the partial file and rethrows.
			synchronized (fileSystemLock) {
				pendingFile.delete();
			}
			throw e;
		}

	}

	public void insertDump(DatabaseDumpFile databaseDumpFile) throws DistributedDatabase.DumpException {
		// Need file name in order to execute psql:
		File file = new File(dumpDir, makeFilename(databaseDumpFile.queryId, false));

		try {
			Process p = null;
			synchronized (fileSystemLock) {
				// The dump carries its own CREATE DATABASE and reconnect from pg_dump -C, so psql
				// starts in the postgres database. psql's standard output goes to this process's
				// output.
				p = new ProcessBuilder("psql", "-h", "localhost", "-U", "cupman", "postgres", "-f", file.getAbsolutePath())
						.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			}
			String error = "unkown error";
			try {
				// Standard error is read to its end before waitFor. This keeps psql from blocking
				// on a full error pipe and captures the text for the exception.
				error = Util.readStream(p.getErrorStream());
			} catch (IOException e) {
			}
			int result = p.waitFor();
			// A non-zero exit becomes a DumpException carrying psql's error text.
			if (result != 0) {
				throw new DistributedDatabase.DumpException(error);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new DistributedDatabase.DumpException(e);
		} catch (InterruptedException e) {
			// An interrupt while waiting is printed, and the method then returns without throwing.
			e.printStackTrace();
		}
		return;
	}

}
