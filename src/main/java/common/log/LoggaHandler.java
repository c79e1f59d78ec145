/*
 * Base type for log sinks. Each sink handles debug, plain, crash and external-request entries,
 * with shared helpers for a timestamp prefix and API key masking.
 */
package common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class LoggaHandler {

	public abstract void debug(String tag, String msg);

	public abstract void log(String msg);

	public abstract void crash(Throwable t);

	public abstract void logRequest(String url, long requestdate, long responsedate,
			int responseStatus, String responsesnippet, String payload,
			String tag, String apikey);

	protected String time() {
		// The format has no year, so entries look like Mar/05 14:02:09.123 followed by " : ".
		return new SimpleDateFormat("MMM/dd HH:mm:ss.SSS").format(new Date()) + " : ";
	}

	// Only the last four characters of a key are shown in plain-text logs
	protected static String maskApiKey(String apikey) {
		// A null key stays null, and keys of four characters or fewer are fully hidden. A longer
		// key such as abcdef123 gives ****f123.
		if (apikey == null)
			return null;
		if (apikey.length() <= 4)
			return "****";
		return "****" + apikey.substring(apikey.length() - 4);
	}
}
