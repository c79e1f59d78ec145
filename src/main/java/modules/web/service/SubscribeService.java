/*
 * Verifies and records notification subscriptions in two calls. With test set to "true", it sends
 * the address a three-character code through the chosen delivery method. Without it, the code sent
 * back must equal codeFor(address); the matching subscription is then reactivated or a new one
 * created, and a localized confirmation is returned in the JSON message field. UnsubscribeService
 * checks its codes through the same codeFor.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;
import common.mail.OnboardingUnsubscribe;
import common.mail.TextMailManager;
import common.name.composite.CompositeName;

import db.Query;

import java.util.Map;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.notify.iface.Subscription;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.SubscriptionFactory;
import modules.notify.impl.deliver.PushPayload;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class SubscribeService implements Service {

	/**
	 * Counts the unexpired subscriptions whose address contains the searched text anywhere.
	 */
	private static Query countSubscriptionsWithAddress = new Query(SubscribeService.class, 0, "SELECT count(*) FROM subscriptions WHERE address LIKE '%%%s%%' AND expired = 0");

	public static class IncorrectedSubscriptionCodeException extends Exception {
	}

	/**
	 * While true, confirmation does not create subscriptions that do not exist yet, but it still
	 * answers OK.
	 */
	private static boolean debug = false;

	/**
	 * The three characters of the code sent to an address, keyed with the master password as the
	 * onboarding-unsubscribe codes are.
	 */
	static String codeFor(String address) {

		// Masking the sign bit limits the hex to eight digits with a top digit from 0 to 7: a code
		// of -1 becomes "7fffffff" and yields "7ff".
		String code = Integer.toHexString(OnboardingUnsubscribe.getCode(address) & 0x7fffffff);
		code = Util.pad(code, "0", 3);
		return code.substring(0, 3);
	}

	private WebRequest wr;

	public SubscribeService(WebRequest wr) {

		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		try {

			resp.format = ServiceResponse.OutputFormat.JSON;
			boolean isTest = "true".equals(params.get("test"));

			String request = params.get("request");
			if (StringUtils.isBlank(request)) {
				resp.setStatus(1, "request is blank");
				return;
			}
			String _method = params.get("method");
			if (StringUtils.isBlank(_method)) {
				resp.setStatus(1, "method is blank");
				return;
			}

			// An unknown method name makes valueOf throw, which lands in the general catch below.
			Subscription.DeliveryMethod method = Subscription.DeliveryMethod.valueOf(_method);
			String address = params.get("address");
			// If there is an address
			if (!StringUtils.isBlank(address)) {

				if (method == Subscription.DeliveryMethod.SMS) {
					// The address is placed inside a quoted SQL literal, so escape it
					String searchAddress = address.replaceAll("(\\+|^00)", "").replace("\\", "\\\\").replace("'", "''");
					int count = countSubscriptionsWithAddress.getIntValue(searchAddress);
					// Twenty existing subscriptions still pass; the twenty-first is refused
					// through the same exception as a wrong code.
					if (count > 20) {
						Logga.Debug("Web", "Rejected Subscription! Not allowed to have more than 20 SMS subscriptions! Address: " + address);
						throw new IncorrectedSubscriptionCodeException();
					}
				}

				Logga.Debug("Web", "Subscription params: " + params);
				Logga.Debug("Web", "Subscriptionaddress: " + address);
				Logga.Debug("Web", "Subscriptioncode: " + params.get("code"));

				String code = codeFor(address);

				Cup cup = wr.getCup();
				Edition edition = Util.coalesce(wr.getEdition(), cup.getLatestEdition());
				// Falls back to the cup's latest edition and that edition's first subcup; an
				// edition without subcups makes get(0) throw.
				SubCup subCup = Util.coalesce(wr.getSubCup(), edition.getSubCups().get(0));
				Language lang = wr.getLanguage();

				// And isTest is set to true
				if (isTest) {

					TextMailManager.TextMail msg = new TextMailManager(cup, edition, subCup, lang).getTextMail(TextMailManager.TextMailPath.SMSVerifySubscription);
					CompositeName name = new CompositeName();
					name.add("cup", cup.getName());
					name.add("edition", edition.getName());
					name.add("subCup", subCup.getName());
					name.add("subject", SubscriptionFactory.label(request, lang));
					name.add("code", code);

					msg.setName(name);
					method.deliver(address, new PushPayload(msg.getSubject(), msg.getBody()), wr.getCup(), wr.getEdition(), wr.getSubCup(), null, TextMailManager.TextMailPath.SMSVerifySubscription);
				} else {

					String testCode = params.get("code");
					// A missing code fails here too, since equals on null is false.
					if (!code.equals(testCode)) {

						throw new IncorrectedSubscriptionCodeException();
					}

					// Reuse an existing subscription or create a new one
					Subscription subscription = SubscriptionFactory.find(address, request);

					// An existing subscription for this address and request is switched to the new
					// method and language and made active again.
					if (subscription != null) {

						subscription.setMethod(method);
						subscription.setAddress(address);
						subscription.setLanguage(wr.getLanguage());
						subscription.unsetExpired();
					} else if (!debug) {

						subscription = SubscriptionFactory.construct(request, wr.getLanguage());
						subscription.setMethod(method);
						subscription.setAddress(address);
						SubscriptionManager.me().init(subscription);
					}

					// Generate the thank you message
					CompositeName name = new CompositeName();
					name.add("cup", cup.getName());
					name.add("edition", edition.getName());
					name.add("subCup", subCup.getName());
					name.add("subject", SubscriptionFactory.label(request, lang));
					name.add("code", code);

					// The confirmation is taken in the request's language from the names formatted
					// with the cup's formats.
					String msg = name.format("Subscribe.ConfirmMsg", cup.getFormats()).get(lang);
					resp.jsonRoot.put("message", msg);
				}
				resp.setStatus(0, "OK");
				return;
			}

			resp.setStatus(1, "address is blank");
		} catch (IncorrectedSubscriptionCodeException e) {

			// A wrong code answers status 1 without logging; other failures are also logged and
			// rethrown.
			resp.setStatus(1, e.getMessage());
		} catch (Exception e) {

			resp.setStatus(1, e.getMessage());
			Logga.Crash(e);
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {

		// For each sample address, prints its hashCode and the first three hex digits of the
		// absolute value; these digits come from String.hashCode, not from codeFor.
		String[] addresses = { "anton", "max", "david", "abcdefghijklmnopqrstuvwxyz" };

		for (String address : addresses) {

			Integer.toHexString(Math.abs(address.hashCode())).substring(0, 3);
			System.out.println(address + " -> " + address.hashCode() + " -> " + Integer.toHexString(Math.abs(address.hashCode())).substring(0, 3));
		}
	}

}
