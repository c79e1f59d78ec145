/*
 * Parses and orders dump file names of the form dump.<queryId>.sql, with an optional .pending
 * suffix while the dump is incomplete.
 */
package db.state;

import com.google.common.primitives.Longs;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class DatabaseDumpFile implements Comparable<DatabaseDumpFile>, Serializable {

	private static final long serialVersionUID = -5762025040332942671L;

	public static DatabaseDumpFile parse(String filename) {
		// Example: "dump.42.sql.pending" gives queryId 42 with pending true. A non-numeric middle
		// or a missing .sql ending gives null. The "dump." prefix is stripped only where present.
		boolean pending = filename.endsWith(".pending");

		if (pending) {
			filename = StringUtils.removeEnd(filename, ".pending");
		}

		// does it look like a dump file?
		if (filename.endsWith(".sql")) {
			filename = StringUtils.removeEnd(filename, ".sql");
			filename = StringUtils.removeStart(filename, "dump.");
			try {
				return new DatabaseDumpFile(Long.parseLong(filename), pending);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public long queryId;
	public boolean pending;

	public DatabaseDumpFile(long queryId, boolean pending) {
		this.queryId = queryId;
		this.pending = pending;
	}

	@Override
	public int compareTo(DatabaseDumpFile o) {
		// Ordering uses the query ID alone, so a pending file and a committed file with the same
		// ID compare equal.
		return Longs.compare(queryId, o.queryId);
	}
}
