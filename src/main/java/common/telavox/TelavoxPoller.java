/*
 * Polls every telavox-domain account stored in PasswordManager every 15 minutes and logs its calls
 * as support calls. start schedules _run on a single daemon thread, first at once; stop cancels
 * the schedule without interrupting a poll already running. For each account, _run fetches the
 * call list and resolves the account's cm_username data to the handling user. It then passes each
 * call through analyzeNumber, which normalizes the number and picks a channel from its suffix,
 * before SupportCalls.logCall.
 */
package common.telavox;

import common.DaemonThreadFactory;
import common.Password;
import common.PasswordManager;
import common.log.Logga;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import modules.common.iface.User;
import modules.common.impl.UserImpl;

import org.joda.time.DateTime;

public class TelavoxPoller {
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(this.getClass().getSimpleName()));
	private ScheduledFuture<?> scheduled;

	public synchronized void start() {
		// Exceptions are caught inside the task, because one escaping a scheduleAtFixedRate task
		// would cancel all later runs.
		scheduled = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					_run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 0, 15, TimeUnit.MINUTES);
	}

	public synchronized void stop() {
		if (scheduled != null) {
			scheduled.cancel(false);
			scheduled = null;
		}
	}
	
	/**
	 * Static and synchronized on the class, so a direct call cannot overlap a scheduled run.
	 */
	public static synchronized void _run() {
		List<Password> pwds = PasswordManager.getAll(PasswordManager.PasswordDomain.telavox);
		for (Password pwd : pwds) {
			String username = pwd.getUsername();
			// Errors are caught per account, so one failing account does not stop the others.
			try {
				String password = pwd.getPassword();
				User handledBy = UserImpl.getUser(pwd.getData("cm_username"));
				Telavox.CallsResponse calls = Telavox.fetchCallList(username, password);
				Logga.Debug("TelavoxPoller", "Fetched calls for " + username);
				
				for (Telavox.TelavoxCall call : calls.incoming) {
					long callTime = new DateTime(call.dateTimeISO).getMillis();
					if (shouldLogCall(call.duration, callTime)) {
						SupportCalls.SupportCallChannel channel = analyzeNumber(call);
						SupportCalls.logCall(call.number, callTime, SupportCalls.SupportCallDirection.incoming, call.duration, handledBy, channel);
					}
				}
				for (Telavox.TelavoxCall call : calls.outgoing) {
					long callTime = new DateTime(call.dateTimeISO).getMillis();
					if (shouldLogCall(call.duration, callTime)) {
						SupportCalls.SupportCallChannel channel = analyzeNumber(call);
						SupportCalls.logCall(call.number, callTime, SupportCalls.SupportCallDirection.outgoing, call.duration, handledBy, channel);
					}
				}
				// Missed calls are logged whatever their duration.
				for (Telavox.TelavoxCall call : calls.missed) {
					long callTime = new DateTime(call.dateTimeISO).getMillis();
					SupportCalls.SupportCallChannel channel = analyzeNumber(call);
					SupportCalls.logCall(call.number, callTime, SupportCalls.SupportCallDirection.missed, call.duration, handledBy, channel);
				}
			} catch (Exception ex) {
				Logga.Debug("TelavoxPoller", "Failed to fetch calls for " + username);
				ex.printStackTrace();
			}
		}
	}

	private static boolean shouldLogCall(int duration, long millis) {
		// Only zero-duration calls are dropped; the call time is not consulted.
		if (duration == 0) {
			return false;
		}

		return true;
	}

	private static SupportCalls.SupportCallChannel analyzeNumber(Telavox.TelavoxCall call) {
		SupportCalls.SupportCallChannel channel = SupportCalls.SupportCallChannel.other;
		// This mutates the call's number in place, so the caller's later call.number is the
		// normalized, suffix-stripped value.
		call.number = normalizeNumber(call.number);
		// The checks apply only to normalized numbers longer than 14 characters, e.g.
		// 0046701234567999 (16 characters) ends in 999, so it becomes support with number
		// 0046701234567. The second check runs on what the first left, so it can override
		// emergency.
		if (call.number.length()>14 && call.number.endsWith("1111")) {
			channel = SupportCalls.SupportCallChannel.emergency;
			call.number = call.number.substring(0, call.number.length()-4);
		}
		
		if (call.number.length()>14 && call.number.endsWith("999")) {
			channel = SupportCalls.SupportCallChannel.support;
			call.number = call.number.substring(0, call.number.length()-3);
		}
		
		return channel;
	}
	
	private static String normalizeNumber(String number) {
		// Numbers of 3 or more characters not starting with 00 lose one leading 0 and gain the
		// prefix 0046, e.g. 0701234567 becomes 0046701234567; others are returned unchanged.
		if (number.length() > 2 && !number.startsWith("00")) {
			if (number.startsWith("0")) {
				number = number.substring(1);
			}

			number = "0046" + number;
		}

		return number;
	}
}
