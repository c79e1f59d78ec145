/*
 * A handler whose every override has an empty body, so crashes, debug and log messages and request
 * records passed to it are discarded.
 */
package common.log;

public class NewRelicLoggaHandler extends LoggaHandler {

	public NewRelicLoggaHandler() {
	}

	@Override
	public void crash(Throwable t) {


	}

	@Override
	public synchronized void debug(String tag, String msg) {
	}

	@Override
	public synchronized void log(String msg) {
	}

	@Override
	public void logRequest(String url, long requestdate, long responsedate, int responseStatus, String responsesnippet, String payload, String tag, String apikey) {

	}
}
