/*
 * Ends a subscription once the caller sends the address's code from SubscribeService.codeFor. The
 * subscription found for the address and request is marked expired, and the call answers OK even
 * when none matches. A wrong code answers status 1; other failures are logged and rethrown.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.notify.iface.Subscription;
import modules.notify.impl.SubscriptionFactory;
import modules.web.core.WebRequest;

public class UnsubscribeService implements Service {

	private WebRequest wr;

	public UnsubscribeService(WebRequest wr) {

		this.wr = wr;
	}

	private static boolean debug = false;

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		try {

			resp.format = ServiceResponse.OutputFormat.JSON;

			String request = params.get("request");
			// A missing address becomes "", so codeFor always receives a string.
			String address = Util.coalesce(params.get("address"), "");

			String code = SubscribeService.codeFor(address);
			String testCode = params.get("code");
			if (!code.equals(testCode)) {

				throw new SubscribeService.IncorrectedSubscriptionCodeException();
			}

			// Look up the subscription
			Subscription subscription = SubscriptionFactory.find(address, request);

			// Unknown subscriptions are not reported, so the reply does not reveal whether one
			// existed.
			if (subscription != null) {
				subscription.setExpired();
			}
			resp.setStatus(0, "OK");
		} catch (SubscribeService.IncorrectedSubscriptionCodeException e) {

			resp.setStatus(1, e.getMessage());
		} catch (Exception e) {

			resp.setStatus(1, e.getMessage());
			Logga.Crash(e);
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {

		// Gives the same sample printout as SubscribeService, using String.hashCode rather than
		// codeFor.
		String[] addresses = { "anton", "max", "david", "abcdefghijklmnopqrstuvwxyz" };

		for (String address : addresses) {

			Integer.toHexString(Math.abs(address.hashCode())).substring(0, 3);
			System.out.println(address + " -> " + address.hashCode() + " -> " + Integer.toHexString(Math.abs(address.hashCode())).substring(0, 3));
		}
	}

}
