/*
 * Delivers push notifications from the server over two channels. GCM pushes are sent at once on
 * the caller's thread, with credentials from PasswordManager. APNS pushes are built into
 * size-limited payloads and queued in an APNSMonitor keyed by App. A daemon APNSThread, started by
 * the constructor, blocks on that monitor, drains one app's whole list at a time and sends it with
 * that app's certificate. On both paths, failures are logged and not rethrown.
 */
package common.push;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;

import common.HashListMap;
import common.Password;
import common.PasswordManager;
import common.Tuple;
import common.Util;
import common.log.Logga;

import java.io.IOException;
import java.util.List;

import javapns.Push;
import javapns.communication.exceptions.CommunicationException;
import javapns.communication.exceptions.KeystoreException;
import javapns.devices.exceptions.InvalidDeviceTokenFormatException;
import javapns.notification.Payload;
import javapns.notification.PayloadPerDevice;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;
import javapns.notification.ResponsePacket;

import modules.common.iface.App;
import modules.common.impl.AppImpl;
import modules.cup.iface.Cup;
import modules.notify.impl.deliver.PushPayload;

import org.json.JSONException;

public class ServerPushManager extends PushManager {

	public ServerPushManager() {
		// The monitor field's initializer runs before this constructor body, so the thread
		// receives a ready monitor; each instance starts its own thread.
		new APNSThread(monitor).start();
	}

	@Override
	public void push(Methods method, String address, PushPayload payload, Cup cup) {
		switch (method) {
		case GCM:
			pushToGCM(address, payload);
			break;
		case APNS:
			pushToAPNS(address, payload, cup);
			break;
		}
	}

	private void pushToGCM(String address, PushPayload payload) {
		Logga.Debug("Push", "GCM-Push to " + address + " with payload " + payload);
		Password pw = PasswordManager.get(PasswordManager.PasswordDomain.GCM);

		Sender sender = new Sender(pw.getPassword());

		Message.Builder mb = new Message.Builder().addData("subject", payload.getSubject()).addData("body", payload.getBody())
				.addData("url", payload.get(PushPayload.PayloadFields.url))
				.addData("tabCode", payload.get(PushPayload.PayloadFields.tabCode));
		if (payload.containsKey(PushPayload.PayloadFields.pushNotificationId)) {
			mb = mb.addData("pushNotificationId", payload.get(PushPayload.PayloadFields.pushNotificationId));
		}
		Message message = mb.build();

		try {
			// The third argument is the retry count the GCM Sender uses before giving up; an
			// IOException after those attempts lands in the catch below.
			Result result = sender.send(message, address, 5);

			// A non-null message id means GCM accepted the message; a canonical registration id,
			// if returned, is only logged and the address is not replaced.
			if (result.getMessageId() != null) {
				String canonicalRegId = result.getCanonicalRegistrationId();
				if (canonicalRegId != null) {
					Logga.Debug("Push", "New device id ignored: " + canonicalRegId);
				}
				Logga.Debug("Push", "GCM-Push to " + address + " complete");

			} else {
				// Check error code
				String error = result.getErrorCodeName();
				Logga.Debug("Push", "MessageId = null. Push error: " + error);

				if (error.equals("NotRegistered")) {
				}
			}
		} catch (IOException e) {
			Logga.Crash(e);
		}
	}

	private void pushToAPNS(String address, PushPayload payload, Cup cup) {
		Logga.Debug("Push", "APNS-Push to " + address + " with payload " + payload);
		App app = AppImpl.byCup(cup);

		int limit = payload.getLimit();
		try {
			String body = payload.getBody();
			// The alert text is the body, with badge 0 and the sound beep.caf; url, tabCode and
			// pushNotificationId are added as custom keys only when the payload has them.
			PushNotificationPayload PNPayload = new PushNotificationPayload(body, 0, "beep.caf");
			if (payload.containsKey(PushPayload.PayloadFields.url)) {
				PNPayload.addCustomDictionary("url", payload.get(PushPayload.PayloadFields.url));
			}
			if (payload.containsKey(PushPayload.PayloadFields.tabCode)) {
				PNPayload.addCustomDictionary("tabCode", payload.get(PushPayload.PayloadFields.tabCode));
			}
			if (payload.containsKey(PushPayload.PayloadFields.pushNotificationId)) {
				PNPayload.addCustomDictionary("pushNotificationId",
						payload.get(PushPayload.PayloadFields.pushNotificationId));
			}

			// Only the body is shortened, by the excess over the limit. For example, size 300 with
			// limit 256 gives overflow 44, so a 120-character body targets 76.
			// Util.cutStringAtPeriod gets that target, and "..." is appended only if the result
			// plus three characters still fits, which here means 73 or fewer.
			if (PNPayload.getPayloadSize() > limit) {
				int overflow = PNPayload.getPayloadSize() - limit;
				int maxBodyLength = body.length() - (overflow);
				body = Util.cutStringAtPeriod(body, maxBodyLength);
				// 3 = Length of "..."
				if ((body.length() + 3) <= maxBodyLength) {
					body = body + "...";
				}

				// The payload is rebuilt from scratch with the shorter body and the same optional
				// keys, because the first one already holds the long alert.
				PNPayload = new PushNotificationPayload(body, 0, "beep.caf");
				if (payload.containsKey(PushPayload.PayloadFields.url)) {
					PNPayload.addCustomDictionary("url", payload.get(PushPayload.PayloadFields.url));
				}
				if (payload.containsKey(PushPayload.PayloadFields.tabCode)) {
					PNPayload.addCustomDictionary("tabCode", payload.get(PushPayload.PayloadFields.tabCode));
				}
				if (payload.containsKey(PushPayload.PayloadFields.pushNotificationId)) {
					PNPayload.addCustomDictionary("pushNotificationId",
							payload.get(PushPayload.PayloadFields.pushNotificationId));
				}

			}

			Logga.Debug("Push", "APNS-Push payload " + PNPayload + " size:" + PNPayload.getPayloadSize() + " bytes");
			// All whitespace is stripped from the device token before queuing; sending happens
			// later on the APNS thread, so the log below means queued, not delivered.
			monitor.queue(app, address.replaceAll("\\s", ""), PNPayload);

		} catch (JSONException e) {
			Logga.Crash(e);
		} catch (CommunicationException e) {
			Logga.Crash(e);
		} catch (KeystoreException e) {
			Logga.Crash(e);
		} catch (Exception e) {
			Logga.Crash(e);
		}
		Logga.Debug("Push", "APNS-Push to " + address + " complete (in queue)");
	}

	private APNSMonitor monitor = new APNSMonitor();

	private static class APNSMonitor {
		private HashListMap<App, PayloadPerDevice> queue = new HashListMap<App, PayloadPerDevice>();

		/**
		 * Blocks until something is queued, then removes and returns the entire list under the
		 * first key the key set yields, so a batch holds one app's payloads only. An interrupt is
		 * printed and the wait resumes.
		 */
		public synchronized Tuple<App, List<PayloadPerDevice>> getBatch() {
			while (queue.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			App app = queue.keySet().iterator().next();
			return Tuple.create(app, queue.remove(app));
		}

		public synchronized void queue(App app, String token, Payload payload) {
			try {
				queue.add(app, new PayloadPerDevice(payload, token));
			} catch (InvalidDeviceTokenFormatException e) {
				Logga.Crash(e);
			}
			// Waiters are woken even when the token was rejected and nothing was added; the while
			// loop in getBatch re-checks emptiness.
			this.notifyAll();
		}
	}

	private static class APNSThread extends Thread {

		private APNSMonitor monitor;

		public APNSThread(APNSMonitor monitor) {
			super("APNS Thread");
			setDaemon(true);
			this.monitor = monitor;
		}

		@Override
		public void run() {
			while (true) {
				try {
					Tuple<App, List<PayloadPerDevice>> batch = monitor.getBatch();
					App app = batch.getFirst();

					// A certificate path containing "andbox" (e.g. Sandbox or sandbox) selects the
					// sandbox gateway; its negation is passed as the production flag.
					boolean isSandbox = app.getAppleCertFilePath().contains("andbox");
					Logga.Debug("Push", "Current App (" + (isSandbox ? "sanbox" : "production") + "): " + app
							+ " with cert:" + app.getAppleCertFilePath()
							+ " PUSHING BATCH WITH " + batch.getSecond().size() + " PAYLOADS!");
					List<PushedNotification> notifications = Push.payloads(app.getAppleCertFilePath(),
							app.getApplePassword(), !isSandbox, batch.getSecond());

					for (PushedNotification pn : notifications) {
						if (!pn.isSuccessful()) {

							ResponsePacket resp = pn.getResponse();
							if (resp == null) {
								Logga.Debug("Push", "Push failed! pn: " + pn.toString() + "\n transmission:"
										+ pn.getLatestTransmissionAttempt());
							} else {
								Logga.Debug("Push", "Push failed! pn: " + pn.toString() + " \n Response packet: "
										+ resp.getMessage() + "\n  transmission:" + pn.getLatestTransmissionAttempt());
							}
							if (pn.getException() != null) {
								Logga.Crash(pn.getException());
							}
						}
					}
				} catch (Exception e) {
					// Catching everything keeps this loop alive; the batch already taken from the
					// monitor is not queued again.
					Logga.Crash(e);
				}
			}
		}
	}
}
