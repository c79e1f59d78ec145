/*
 * Runs the registered LiveTests every five seconds on a daemon thread, with a fresh TestState per
 * round that all tests add their failures to. The state's text goes to the state log file only
 * when it differs from the previous round, so the file records changes rather than every run.
 */
package common.livetest;

import common.Util;
import common.log.FileLoggaHandler;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveTester {
	private class LiveTesterThread extends Thread {
		public LiveTesterThread() {
			super("LiveTesterThread");
			setDaemon(true);
		}

		public void run() {
			// Exceptions and Errors other than OutOfMemoryError are logged and the loop goes on.
			// OutOfMemoryError is rethrown, which ends the thread. A throw in runTests skips that
			// round's sleep.
			while (true) {
				try {
					runTests();
					sleep(5000);
				} catch (Exception e) {
					Logga.Crash(e);
				} catch (OutOfMemoryError e) {
					throw e;
				} catch (Error e) {
					Logga.Crash(e);
				}
			}
		}
	}

	private Logga logga = new Logga();
	/**
	 * The list is wrapped so that adds from other threads are synchronized.
	 */
	private List<LiveTest> tests = Collections.synchronizedList(new ArrayList<LiveTest>());
	private TestState lastState = null;
	private FileLoggaHandler stateLog;

	public LiveTester(String stateLogFilename) {
		stateLog = new FileLoggaHandler(stateLogFilename);
	}

	public void start() {
		new LiveTesterThread().start();
	}

	private void runTests() {
		logga.log("Running tests...");
		try {
			TestState state = new TestState();
			for (LiveTest test : tests) {
				test.runTest(state, logga);
			}
			// lastState starts null, so the comparison goes through Util.equals rather than
			// lastState.equals.
			if (!Util.equals(state, lastState)) {
				lastState = state;
				stateLog.log(state.toString());
			}
		} catch (Exception e) {
			logga.log("Tests failed!");
			logga.crash(e);
		}
	}

	public Logga getLogga() {
		return logga;
	}

	public void addTest(LiveTest test) {
		tests.add(test);
	}
}
