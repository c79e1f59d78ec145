/*
 * Handler whose methods all do nothing, so subclasses override only the entries they handle.
 */
package common.log;

public class LoggaHandlerAdapter extends LoggaHandler {

	public void assume(boolean b, String msg) {
	}

	@Override
	public void crash(Throwable t) {
	}

	@Override
	public void debug(String tag, String msg) {
	}

	@Override
	public void log(String msg) {
	}

	public void logRequest(String url, long requestdate, long responsedate,
			int responseStatus, String responsesnippet, String payload,
			String tag, String apikey) {
	}

}
