/*
 * Keeps a rolling buffer of the three most recent log, debug and failed-assumption messages and,
 * on a crash, mails a report built from host, platform, request details, those buffered messages
 * and the full stack trace. Before building anything, crash drops developer-client contexts and
 * several connection or permission failures; bot user agents and traces that already pass through
 * mail sending or this crash method are also dropped. Request details come either from a
 * WebException's own request, in which case its cause becomes the reported throwable, or from a
 * WebRequest stored in the thread context. The buffer is guarded by the instance lock, and crash
 * reads it only through the synchronized createString.
 */
package common.log;

import common.Util;
import common.client.ClientReconnectedException;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.context.ThreadContextMap;
import common.mail.Mailer;
import common.update.Update;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;

import javax.crypto.BadPaddingException;
import javax.servlet.http.HttpServletRequest;

import modules.web.WebException;
import modules.web.core.WebMain;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class MailLoggaHandler extends LoggaHandler {

	/**
	 * Rolling buffer of timestamped entries, oldest first; once it holds limit entries the oldest
	 * is polled before the new one is offered, so with limit 3 a fourth log call drops the first
	 * message.
	 */
	private Queue<String> queue = new LinkedList<String>();
	private int limit = 3;

	public MailLoggaHandler() {
	}

	/**
	 * Only a false condition is recorded; a true one leaves the buffer untouched.
	 */
	public synchronized void assume(boolean b, String msg) {
		if (!b) {
			if (queue.size() >= limit) queue.poll();
			queue.offer(time() + "Expression assumed false! Msg: " + msg);
		}
	}

	@Override
	public void crash(Throwable t) {
		if (Context.getContext() instanceof DeveloperClientContext)
			return;

		// These string checks read only t's own toString, that is its class name and message, so
		// causes are not inspected here, while any exception whose message mentions these texts is
		// skipped too.
		if (t.toString().contains("You do not have the perm"))
			return;

		if (t.toString().contains("Client closed"))
			return;

		if (t.toString().contains("ClientReconnectedException") || t instanceof ClientReconnectedException)
			return;

		if (t.toString().contains("BadPaddingException") || t instanceof BadPaddingException)
			return;

		if (t.toString().contains("Broken pipe") || t.toString().contains("socket write error") || t.toString().contains("Read timed out")) 
			return;


		String extra = "Sent from hostname: " + WebMain.getLocalHostname() + "\n";
 
		String osName = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch").toLowerCase();
		extra += "Platform: " + osName + " " + osArch + "\n";

		if (t instanceof WebException) {
			WebException e = (WebException) t;

			// The wrapped cause replaces t, so the subject and trace describe the underlying
			// failure rather than the web wrapper.
			t = e.getCause();

			HttpServletRequest req = e.getWebRequest().getRequest();

			extra += "Requested URL: " + req.getRequestURL() + "?" + req.getQueryString() + "\n";

			extra += "Remote IP: " + req.getRemoteAddr() + "\n";


			String useragent = req.getHeader("User-Agent");
			// A bot request ends the method before any mail is built.
			if (isUserAgentBot(useragent)) { return; }
			extra += "User-Agent: " + useragent + "\n";
			if (e.getWebRequest().getUser() != null) extra += "User: " + e.getWebRequest().getUser().getName().format("<'email'>") + "\n";

			extra += "All Params: " + Util.mapToString(e.getWebRequest().getParams()) + "\n";




			extra += "All headers: [";

			@SuppressWarnings("unchecked") Enumeration<String> enumer = req.getHeaderNames();
			// Each header is appended as a comma, a newline and key=value, so the list opens with
			// a comma right after the bracket.
			while (enumer.hasMoreElements()) {
				String key = enumer.nextElement();
				String value = req.getHeader(key);
				// keep session and credential headers out of the mailed report
				if ("cookie".equalsIgnoreCase(key) || "authorization".equalsIgnoreCase(key)) value = "[redacted]";
				extra += ",\n" + key + "=" + value;
			}
			extra += "] \n";
			extra += "Referer: " + req.getHeader("Referer") + "\n";

		} else {
			// Without a WebException the report falls back to the request stored under
			// "WebRequest" in the thread context; if there is none, only host and platform go into
			// extra.
			WebRequest wr = (WebRequest) ThreadContextMap.getThreadContext().getProperties().get("WebRequest");
			if (wr != null) {
				String useragent = wr.getUserAgent();
				if (isUserAgentBot(useragent)) { return; }
				HttpServletRequest req = wr.getRequest();
				extra += "Requested URL: " + wr.getRequestedURL() + "\n";
				extra += "Remote IP: " + req.getRemoteAddr() + "\n";

				extra += "User-agent: " + useragent + "\n";
				if (wr.getUser() != null) extra += "User: " + wr.getUser().getName().format("<'email'>") + "\n";

				extra += "All Params: " + Util.mapToString(wr.getParams()) + "\n";

				extra += "All headers: [";

				@SuppressWarnings("unchecked") Enumeration<String> enumer = req.getHeaderNames();
				while (enumer.hasMoreElements()) {
					String key = enumer.nextElement();
					String value = req.getHeader(key);
					// keep session and credential headers out of the mailed report
					if ("cookie".equalsIgnoreCase(key) || "authorization".equalsIgnoreCase(key)) value = "[redacted]";
					extra += ",\n" + key + "=" + value;
				}
				extra += "] \n";
				extra += "Referer: " + req.getHeader("Referer") + "\n";

				extra += "\n";
			}
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Walks the cause chain until getCause returns null, printing each cause after a "Caused
		// by:" marker.
		Throwable c = t.getCause(); 
		while (c != null) {
			pw.println("Caused by:");
			c.printStackTrace(pw);
			c = c.getCause(); 
		}
		pw.flush();
		String trace = sw.getBuffer().toString();

		// A trace running through Mailer.sendMail or this crash method means the failure came from
		// reporting itself, so no mail is sent and a failing send cannot trigger further reports.
		if (trace.contains("Mailer.sendMail")) {
			return;
		}
        
        if (trace.contains("MailLoggaHandler.crash")) {
			return;
		}
        
		String msgs = createString();


		// Any failure while mailing is swallowed, so crash never throws to its caller.
		try {
			Mailer m = Mailer.me();

			m.sendMail("Krasch: " + t.toString(), 
			  "UserId:" + Context.getContext().getUserId() + "\n" +
			  "CupId:" + Context.getContext().getCupId() + "\n" +			
			  "Context: " + Context.getContext().getClass().getSimpleName() + "\n" +
			  "Version ID: " + Update.getCurrentVersionId() + "\n" +
			  "\n" +
			  extra +
			  msgs +
			  time() + trace, "admin@alerts.example", "Admin", "noreply@mailer.example", "Mailer Service");

		} catch (Exception e) {
		}
	}

	/**
	 * Joins the buffered entries, each followed by a space and a newline; an empty buffer yields
	 * an empty string.
	 */
	private synchronized String createString() {
		String msgs = "";
		for (String s : queue) {
			msgs += s + " \n";
		}

		return msgs;
	}

	@Override
	public synchronized void debug(String tag, String msg) {
		if (queue.size() >=  limit) queue.poll();
		queue.offer(time() + String.format("Debug (%s): %s", tag, msg));
	}

	@Override
	public synchronized void log(String msg) {
		if (queue.size() >=  limit) queue.poll();
		queue.offer(time() + msg);
	}

	@Override
	public void logRequest(String url, long requestdate, long responsedate, int responseStatus, String responsesnippet, String payload, String tag, String apikey) {


	}

	/**
	 * Case-insensitive substring match; a null or blank user agent counts as not a bot, so such
	 * requests are still reported. For example "Mozilla/5.0 (compatible; Googlebot/2.1)"
	 * lowercases to text containing "googlebot" and returns true.
	 */
	private static boolean isUserAgentBot(String useragent) {
		if (StringUtils.isBlank(useragent)) return false;
		useragent = useragent.toLowerCase();
		if (useragent.contains("googlebot"))
			return true;
		if (useragent.contains("bingbot"))
			return true;
		if (useragent.contains("ahrefsbot"))
			return true;

		if (useragent.contains("spider"))
			return true;

		return false;
	}
}
