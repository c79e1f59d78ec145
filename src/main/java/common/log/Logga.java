/*
 * Central logger that fans each entry out to a list of LoggaHandlers, and is itself a handler. A
 * lazily created singleton backs the static Crash, Debug, Log and LogRequest calls. Debug, Log and
 * LogRequest push a Runnable onto a shared Monitor queue that one daemon thread drains in FIFO
 * order, so they return without waiting on handlers. Crash instead runs the handlers at once on
 * the caller's thread. Debug entries are filtered by allowed and disabled tag sets before they
 * reach handlers.
 */
package common.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Logga extends LoggaHandler {

    private static class LoggaThread extends Thread {
        public LoggaThread() {
            super("Logga-thread");
            setDaemon(true);
        }
        
        public void run() {
            while (true){
                try {
                    // Queued tasks run one at a time. An exception from a task is printed and the
                    // thread goes on, so one failing handler does not stop later entries.
                    monitor.poll().run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Blocking FIFO: push appends and wakes waiters, and poll waits while the list is empty and
     * then removes the head.
     */
    private static class Monitor {
        private List<Runnable> runnables = new ArrayList<Runnable>();
        
        public Monitor() {}
        
        public synchronized void push(Runnable runnable) {
            runnables.add(runnable);
            notifyAll();
        }
        
        public synchronized Runnable poll() {
            // A loop rather than an if, so a waiter woken while the list is still empty waits
            // again. An interrupt is printed and waiting continues.
            while(runnables.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return runnables.remove(0);
        };
    }
    private static Monitor monitor = new Monitor();

	private static Logga instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static Logga get() {
		if (instance == null)
			instance = new Logga();
		return instance;
	}

	/**
	 * Unlike the other static entry points, this runs the handlers synchronously, so the crash is
	 * recorded before the caller continues.
	 */
	public static void Crash(final Throwable t) {
        get().crash(t);
	}

	public static void Debug(final String tag, final String msg) {
        monitor.push(new Runnable() {
            @Override
			public void run() {
                get().debug(tag, msg);
            }
        });
	}

	public static void Log(final String msg) {
        monitor.push(new Runnable() {
            @Override
			public void run() {
                get().log(msg);
            }
        });
	}
	
	public static void LogRequest(
	        final String url, 
	        final long reqDate, 
	        final long respDate, 
	        final int respStatus,
	        final String respSnippet, 
	        final String payload, 
	        final String tag, 
	        final String apikey) {
        monitor.push(new Runnable() {
            @Override
			public void run() {
                get().logRequest(url, reqDate, respDate, respStatus, respSnippet, payload, tag, apikey);
            }
        });
	}

	static {
	    // The drain thread starts when the class is initialised, before any static logging call
	    // can push work.
	    new LoggaThread().start();
	}

	/**
	 * Builds a separate Logga with the singleton's handlers, minus any MailLoggaHandler, and
	 * copies of its tag filters. Handlers are added directly rather than through addHandler, so no
	 * "Log started" lines are written. Later changes to the singleton's handlers are not seen by
	 * the copy.
	 */
	public static Logga noMail() {
		Logga instance = get();
		Logga logga = new Logga();
		for (LoggaHandler handler : instance.handlers) {
			if (!(handler instanceof MailLoggaHandler))
				logga.handlers.add(handler);
		}
		logga.allowedTags.addAll(instance.allowedTags);
		logga.disabledTags.addAll(instance.disabledTags);
		return logga;
	}

	private List<LoggaHandler> handlers = new ArrayList<LoggaHandler>();

	private Set<String> allowedTags = new HashSet<String>();
	private Set<String> disabledTags = new HashSet<String>();

	public void addHandler(LoggaHandler h) {
		this.handlers.add(h);
		// The start line goes through this instance, so the new handler receives it too.
		log("Log started with " + h.getClass().getSimpleName());
	}

	public void setHandlers(LoggaHandler... h) {
		// Clearing first makes the given handlers replace the current ones rather than extend
		// them.
		handlers.clear();
		for (LoggaHandler hh : h) {
			addHandler(hh);
		}
	}

	public void debug_allowOnly(String... tags) {
		allowedTags.clear();
		debug_allowAlso(tags);
	}

	/**
	 * Allowing a tag also lifts its disable, and disabling a tag removes it from allowed, so
	 * through these methods a tag is never in both sets.
	 */
	public void debug_allowAlso(String... tags) {
		allowedTags.addAll(Arrays.asList(tags));
		disabledTags.removeAll(Arrays.asList(tags));
	}

	public void debug_disableTags(String... tags) {
		disabledTags.addAll(Arrays.asList(tags));
		allowedTags.removeAll(Arrays.asList(tags));
	}

	@Override
	public void crash(Throwable t) {
		// Iterating over a copy keeps this loop from failing if the handler list changes during
		// dispatch.
		for (LoggaHandler l : new ArrayList<LoggaHandler>(this.handlers))
			l.crash(t);
	}

	@Override
	public void debug(String tag, String msg) {
		// An empty allowed set lets every tag through, and disabledTags is checked second. For
		// example, allowed {db} passes db and drops net, while allowed {} with disabled {net}
		// passes everything except net.
		if (allowedTags.isEmpty() || allowedTags.contains(tag)) {
			if (!disabledTags.contains(tag)) {
				for (LoggaHandler l : new ArrayList<LoggaHandler>(this.handlers))
					l.debug(tag, msg);
			}
		}
	}

	@Override
	public void log(String msg) {
		for (LoggaHandler l : new ArrayList<LoggaHandler>(this.handlers))
			l.log(msg);
	}

	@Override
	public void logRequest(String url, long requestdate, long responsedate,
			int responseStatus, String responsesnippet, String payload,
			String tag, String apikey) {
		for (LoggaHandler l : new ArrayList<LoggaHandler>(this.handlers))
			l.logRequest(url, requestdate, responsedate, responseStatus,
					responsesnippet, payload, tag, apikey);
	}

	public void log(Throwable stackTracer) {
		// The full stack trace is rendered into a string and sent as one plain log entry; closing
		// the PrintStream flushes it before the buffer is read.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		stackTracer.printStackTrace(ps);
		ps.close();
		String stackTrace = baos.toString();
		log(stackTrace);
	}
}
