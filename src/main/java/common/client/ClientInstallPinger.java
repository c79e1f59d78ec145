package common.client;

import common.Util;
import common.log.Logga;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.common.iface.ClientInstall;

/**
 * Measures latency to two hosts in a daemon thread and hands both values to the install. The OS
 * flag picks the command syntax and the output pattern.
 */
public class ClientInstallPinger {

	private static final String PING_COMMAND_WIN = "ping -n 5 -w 1000 ";
	private static final String PING_COMMAND_OSX = "ping -c 5 ";
	private static final String TRACERT_COMMAND_WIN = "tracert ";
	private static final String TRACERT_COMMAND_OSX = "traceroute ";

	private static final int PING_LIMIT = 100;
	private static final int TRACERT_LIMIT = 300000;

	private boolean isWin = false;
	private static final Double HIGH_LATENCY_OR_UNREACHABLE = 9999.0;
	private ClientInstall install;


	private class ClientInstallPingThread extends Thread {
		private long lastTraceRt = 0;

		public ClientInstallPingThread() {
			super("ClientInstallPingThread");
			// Daemon, so this loop never keeps the JVM alive on its own.
			this.setDaemon(true);
		}


		@Override
		public void run() {
			// Interruption does not end this loop. It is caught below like any other exception, so
			// the thread runs until the JVM exits.
			while (true) {
				try {
					// Sleeps before the first ping and after each one, so one measurement is taken
					// about every 400 seconds.
					Thread.sleep(200000);

					double doffPing = ping("server.example");
					double googlePing = ping("www.google.com");
					Logga.Debug("ClientInstallPing", "Doff: " + doffPing + " ms, Google:" + googlePing + " ms");
					install.logPing(doffPing, googlePing);

					Thread.sleep(200000);
				} catch (Exception e) {
					if ("Client closed".equals(e.getMessage())) {
						// Client was closed, so only log it
						Logga.Debug("ClientInstallPing", "Client was closed");
					}
					else {
						Logga.Crash(e);
					}
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e1) {
						// Ignore
					}
				}
			}
		}
	}

	/**
	 * isWin selects both the ping flags and the regex used to read the ping output.
	 */
	public ClientInstallPinger(boolean isWin, ClientInstall install) {
		this.isWin = isWin;
		this.install = install;
	}

	public void start() {
		new ClientInstallPingThread().start();
	}

	/**
	 * Utility method to execute a trace route.
	 *
	 * @param host The host to trace.
	 * @return The result.
	 * @throws IOException If an I/O error occurs.
	 * @throws UnknownHostException If the host is unknown.
	 */
	private String tracert(String host) throws IOException, UnknownHostException {
		Process process = null;
		try {
			if (isWin) {
				process = Runtime.getRuntime().exec(TRACERT_COMMAND_WIN + host);
			}
			else {
				process = Runtime.getRuntime().exec(TRACERT_COMMAND_OSX + host);
			}
			String tracertOutput = Util.readStream(process.getInputStream());
			process.waitFor();
			switch (process.exitValue()) {
			case 0:
				return tracertOutput;
			case 1:
				return "-";

			default:
				return "Exit value: " + process.exitValue();
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException("Thread interrupted.", e);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Utility method to execute ping.
	 *
	 * @param host The host to ping.
	 * @return The ping time in milliseconds.
	 * @throws IOException If an I/O error occurs.
	 * @throws NumberFormatException If the process returns an incorrect ping time.
	 * @throws UnknownHostException If the host is unknown.
	 */
	private Double ping(String host) throws IOException, UnknownHostException {
		Process process = null;
		try {
			if (isWin) {
				process = Runtime.getRuntime().exec(PING_COMMAND_WIN + host);
			}
			else {
				process = Runtime.getRuntime().exec(PING_COMMAND_OSX + host);
			}
			// The output is parsed only after the process has exited, so the average covers all
			// five replies.
			process.waitFor();
			switch (process.exitValue()) {
			case 0:
				return processResult(process.getInputStream());
			// Exit code 1 is reported as the same sentinel used for an unparseable result.
			case 1:
				return HIGH_LATENCY_OR_UNREACHABLE;

			// Other exit codes become negative, so they cannot be mistaken for a latency. For
			// example, exit 2 gives -2.0.
			default:
				return -1.0 * process.exitValue();
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException("Thread interrupted.", e);
		} finally {
			// Runs on every path, so the child process is destroyed even when parsing throws.
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Utility method to parse the ping response lines and extract the ping time.
	 *
	 * @param stream The process' input stream.
	 * @return The ping time in milliseconds.
	 * @throws NumberFormatException If the process returns an incorrect ping time.
	 * @throws IOException If an I/O error occurs.
	 */
	private Double processResult(InputStream stream) throws NumberFormatException, IOException {
		BufferedReader buffer = new BufferedReader(new InputStreamReader(stream));
		Pattern pattern;
		if (isWin) {
			pattern = Pattern.compile(".*[=<](\\d+(?:\\.\\d+)?)ms.*");
		}
		else {
			pattern = Pattern.compile(".*time=(\\d+\\.?\\d+).*");
		}

		String result = null;
		Double latency = 0.0;
		Integer pingLines = 0;

		// Lines that do not match the pattern are skipped, so headers and summary lines do not
		// affect the average.
		while ((result = buffer.readLine()) != null) {
			Matcher matcher = pattern.matcher(result);
			if (matcher.matches()) {
				String match = matcher.group(1);
				latency += Double.valueOf(match);
				pingLines++;
			}
		}
		buffer.close();
		// Average over the matched lines only. For example, 10, 12 and 14 ms give 12.0. With no
		// matches this is 0/0, which is NaN and maps to the sentinel.
		double r = latency / pingLines;
		if (Double.isNaN(r) || Double.isInfinite(r)) {
			return HIGH_LATENCY_OR_UNREACHABLE;
		}
		return r;
	}
}
