/*
 * Writes log, debug, crash and request entries to the console, prefixing all but request lines
 * with a timestamp.
 */
package common.log;

public class ConsoleLoggaHandler extends LoggaHandler {

	public void assume(boolean b, String msg) {
		if (!b) {
	        System.out.println(time() + "Expression assumed false! Msg: " + msg);;
		}
	}

	@Override
	public void crash(Throwable t) {
        // The timestamp is printed without a newline so it sits before the trace. printStackTrace
        // writes to standard error, though, so the two can land in different streams.
        System.out.print(time());;
		t.printStackTrace();
		// Each cause in the chain is printed again in full after a "Caused by:" line.
		Throwable c = t.getCause();
		while (c != null) {
            System.out.println("Caused by:");;
			c.printStackTrace();
			c = c.getCause();
		}
	}

	@Override
	public void debug(String tag, String msg) {
        System.out.println(time() + String.format("Debug (%s): %s", tag, msg));;
	}

	@Override
	public void log(String msg) {
        System.out.println(time() + msg);;
	}

	@Override
	public void logRequest(String url, long requestdate, long responsedate,
			int responseStatus, String responsesnippet, String payload,
			String tag, String apikey) {
		// The duration is responsedate minus requestdate, and a null payload counts as size 0. The
		// key is masked, and the response snippet is not printed.
		System.out.println(String.format(
				"Request (%s): %s (%d ms) returned status %d. Payload size: %d. APIKey:%s",
				tag, url, responsedate - requestdate, responseStatus,
				payload == null ? 0 : payload.length(), maskApiKey(apikey)));
	}
}
