/*
 * Writes timestamped entries to one file through a PrintWriter that is flushed after each entry,
 * and can also mirror System.err into the same file. A call counter caps output: once it reaches
 * limit, further entries are dropped.
 */
package common.log;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class FileLoggaHandler extends LoggaHandler {
	private PrintWriter pw;
	private static int limit = 1000000;
	private int count = 0;
	public FileLoggaHandler(String filename) {
		this(filename, false);
	}
	/**
	 * PrintStream creates the file or truncates an existing one. A path that cannot be opened
	 * surfaces as a RuntimeException wrapping FileNotFoundException.
	 */
	public FileLoggaHandler(String filename, boolean overrideSysErr) {
		try {
			PrintStream ps = new PrintStream(filename);
			pw = new PrintWriter(ps);
			if(overrideSysErr) {
				// System.err is replaced by a SplitPrintStream built from the old System.err and
				// this file's stream.
				SplitPrintStream splitter = new SplitPrintStream(System.err, ps);
				System.setErr(splitter);
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public void assume(boolean b, String msg) {
		if (!b) {
			if(ok()) {
				pw.println(time() + "Expression assumed false! Msg: " + msg);
				pw.flush();
			}
		}
	}

	/**
	 * Every attempt is counted, including refused ones. count is incremented before the test, so
	 * call 1,000,000 and later write nothing, giving at most 999,999 entries. limit is static and
	 * shared by all instances; count belongs to each instance.
	 */
	private boolean ok() {
		this.count++;
		return count < limit;
	}

	@Override
	public void crash(Throwable t) {
		if(ok()) {
			pw.print(time());
			t.printStackTrace(pw);
			Throwable c = t.getCause();
			while (c != null) {
				pw.println("Caused by:");
				c.printStackTrace(pw);
				c = c.getCause();
			}
			pw.flush();
		}
	}

	@Override
	public void debug(String tag, String msg) {
		if(ok()) {
			pw.println(time() + String.format("Debug (%s): %s", tag, msg));
			pw.flush();
		}
	}

	@Override
	public void log(String msg) {
		if(ok()) {
			pw.println(time() + msg);
			pw.flush();
		}
	}

	@Override
	public void logRequest(String url, long requestdate, long responsedate,
			int responseStatus, String responsesnippet, String payload,
			String tag, String apikey) {
		if(ok()) {
			// Uses the same line format as the console handler, with the key masked and the
			// snippet omitted.
			pw.println(String.format(
					"Request (%s): %s (%d ms) returned status %d. Payload size: %d. APIKey:%s",
					tag, url, responsedate - requestdate, responseStatus,
					payload == null ? 0 : payload.length(), maskApiKey(apikey)));
			pw.flush();
		}
	}
}
