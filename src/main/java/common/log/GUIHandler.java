/*
 * Shows crashes as SWT error dialogs, but only in a developer client context. The last three log,
 * debug and assume messages are kept and appended to the detailed dialog as context. In simple
 * mode a generic message replaces the trace, shown at most once per ten seconds. Request logging
 * is ignored.
 */
package common.log;

import common.T;
import common.context.Context;
import common.context.DeveloperClientContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.Queue;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import renterio.async.ASyncRunnable;

public class GUIHandler extends LoggaHandler {

	/**
	 * Holds at most limit (3) recent messages; once it is full, the oldest is polled before a new
	 * one is added.
	 */
	private Queue<String> queue = new LinkedList<String>();
	private int limit = 3;
	private boolean simple;
	private long lastError = 0;

	public GUIHandler(boolean simple) {
		this.simple = simple;
	}

	public synchronized void assume(boolean b, String msg) {
		if (!b) {
			if (queue.size() >= limit)
				queue.poll();
			queue.offer(time() + "Expression assumed false! Msg: " + msg);
		}
	}

	@Override
	public synchronized void crash(final Throwable t) {
		// Crashes are shown only in a DeveloperClientContext. In any other context, or before the
		// client has set its own, this handler ignores them.
		if (!(Context.getContextIfSet() instanceof DeveloperClientContext))
			return;
		// The trace and the recent messages are captured now, on the calling thread, so the dialog
		// shows the state at crash time.
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		final String trace = sw.getBuffer().toString();
		String msgs = "";
		for (String s : queue)
			msgs += s + " \n";
		final String before = msgs;

		new ASyncRunnable() {

			@Override
			public void run() {
				if (!simple)
					MessageDialog.openError(new Shell(),
							T.T("Fel: X", t.getMessage()),
							trace + T.T("\n\nMeddelanden innan:\n") + before);
				else if (lastError < System.currentTimeMillis() - 10000) {
					MessageDialog
							.openError(
									new Shell(),
									T.T("Fel!"),
									T.T("Ett fel har inträffat som kan göra att viss information inte visas korrekt i programmet.\nEtt mejl har skickats automatiskt till Jonas som kommer att försöka hitta felet så snabbt han kan.\nTack för ert tålamod! "));
				}
				lastError = System.currentTimeMillis();
			}
		};
	}

	@Override
	public synchronized void debug(String tag, String msg) {
		if (queue.size() >= limit)
			queue.poll();
		queue.offer(time() + String.format("Debug (%s): %s", tag, msg));
	}

	@Override
	public synchronized void log(String msg) {
		if (queue.size() >= limit)
			queue.poll();
		queue.offer(time() + msg);
	}

	@Override
	public void logRequest(String url, long requestdate, long responsedate,
			int responseStatus, String responsesnippet, String payload,
			String tag, String apikey) {
		// Silent
	}

}
