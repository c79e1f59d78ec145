/*
 * Defines the contract for pushing users, companies and events to Intercom, plus shared helpers
 * built on it. One instance is fetched lazily from the context and reused; concrete subclasses
 * supply the abstract send, fetch and notification methods. Events are assembled with the inner
 * builder, which adds the current cup and user from the context before handing the event to
 * sendEvent. The static sync pairs each cup with its organizer's Stripe balance and resends every
 * buildable cup as a company.
 */
package common.intercom;

import common.Util;
import common.context.Context;
import common.stripe.StripeBalance;
import common.stripe.StripeManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

/**
 * Manager class to keep in touch with Intercom.io
 */
public abstract class IntercomManager {

	/**
	 * Set once by me() and kept for the life of the process, so a later change to the context's
	 * manager is not picked up.
	 */
	private static IntercomManager me;

	/**
	 * Factory method to return the Intercom Manager
	 */
	public synchronized static IntercomManager me() {

		// The method is synchronized, so concurrent first calls create no second instance; after
		// that the cached one is returned.
		if (me == null)
			me = Context.getContext().getIntercomManager();

		return me;
	}

	public abstract void sendEvent(IntercomEvent event);

	public abstract void sendUser(IntercomUser user);

	public abstract void sendCompany(IntercomCompany company);

	public abstract IntercomFetchedUser fetchUser(String id);
	
	/**
	 * Converts the numeric user id to its decimal string, e.g. 42 becomes "42", and delegates to
	 * the abstract string lookup.
	 */
	public IntercomFetchedUser fetchUser(int cmUserId) {
		return fetchUser(""+cmUserId);
	}

	public abstract HashMap fetchConversation(String id);

	/**
	 * Inner rather than static, so send() reaches the enclosing manager's sendEvent; putting the
	 * same key twice keeps the last value.
	 */
	public class IntercomEventBuilder {
		private String event_name;
		private Map<String, Object> metadata = new HashMap();

		public IntercomEventBuilder(String event_name) {
			this.event_name = event_name;
		}

		public IntercomEventBuilder put(String key, String value) {
			metadata.put(key, value);
			return this;
		}

		public IntercomEventBuilder edition(Edition edition) {
			metadata.put("Edition", edition.getNameString());
			return this;
		}

		/**
		 * Context cup and user keys are written last, so they override any earlier put with the
		 * keys Cup, CupId, User or UserId.
		 */
		public void send() {

			if (Context.getContext().getCup() != null) {
				metadata.put("Cup", Context.getContext().getCup().getNameString());
				metadata.put("CupId", Context.getContext().getCup().getId());
			}

			if (Context.getContext().getUser() != null) {
				metadata.put("User", Context.getContext().getUser().getEmail());
				metadata.put("UserId", Context.getContext().getUser().getId());
			}
			// Every event needs an email; when no user is in the context, a fixed fallback address
			// is sent instead.
			String email = "none@none.none";
			if (Context.getContext().getUser() != null)
				email = Context.getContext().getUser().getEmail();

			// The timestamp is in whole seconds, e.g. 12345678 ms becomes 12345.
			sendEvent(new IntercomEvent(event_name, System.currentTimeMillis() / 1000, email, metadata));
		}
	}

	public IntercomEventBuilder event(String event_name) {
		return new IntercomEventBuilder(event_name);
	}

	/**
	 * Joins tag and message with a spaced dash, e.g. "Login" and "failed" give the event name
	 * "Login - failed".
	 */
	public IntercomEventBuilder event(String tag, String msg) {
		return new IntercomEventBuilder(tag + " - " + msg);
	}

	public abstract void onCupAdminChanged(User user, Cup cup);

	public abstract void onCupAdminRemoved(User user, Cup cup);

	public abstract void onUserLogin(User user, Language lang);

	public abstract void onCupChanged(Cup cup);

	/**
	 * Edition changes are reported as a change to the owning cup.
	 */
	public void onEditionDaysChanged(Edition edition) {
		this.onCupChanged(edition.getCup());
	}

	public void onEditionChanged(Edition edition) {
		this.onCupChanged(edition.getCup());
	}

	public abstract void addNoteToLastConversation(String user_email, String conversation_id, String data);
	/**
	 * Builds the payload and sends it through sendUser in the calling thread.
	 */
	public void onUserChanged(User user) {
		IntercomUser iu = IntercomBuilder.buildUser(user);
		this.sendUser(iu);
		
	}

	
	/**
	 * Update all cups with the money currently on the associated stripe accounts
	 * 
	 * NOTE: The balance of each stripe account is fetched once, in the default currency of the
	 * organizer's first cup, and is then shown for ALL cups of that organizer
	 */
	public static void syncAllCupsWithStripeBalances() {
		
		// Keyed by Cup, so the later lookup depends on Cup's equals and hashCode matching the cups
		// loaded from both lists.
		Map<Cup,Double> stripeBalances = new HashMap<Cup,Double>();

		List<OrganizerStripeSettings> list = OrganizerStripeSettingsImpl.getAll();
		for(OrganizerStripeSettings oss : list) {	
			List<Cup> cups = oss.getOrganizer().getCups();
			// Organizers with no cups are skipped, so Util.first never sees an empty list and no
			// balance request is made for them.
			if( cups.size() > 0 ) {
				Currency currency = Util.first(cups).getDefaultCurrency();
				StripeBalance balance = StripeManager.me().getBalance(oss.getManagedAccountId());
				// Example: cups A and B, with 1500 available in the first cup's currency, both get
				// 1500 in the map.
				double amount = balance.availableAmount(currency);
				
				for( Cup cup : cups ) {
					stripeBalances.put(cup, amount);
				}
			}
		}
		

	
		// Every cup is resent, not only Stripe-linked ones; cups with no map entry go out without
		// the Stripe fields.
		List<Cup> cups = CupImpl.SQLAll.getEntities(Cup.class);
		for(Cup cup : cups) {

			IntercomCompany ic = IntercomBuilder.buildCompany(cup);
			// Cups for which the builder returns null are not sent at all.
			if( ic == null ) continue;
			
			// Lookup the stripe balance (if any)..
			Double stripeAmount = stripeBalances.get(cup);
		
			
			if( stripeAmount != null ) {
				ic.custom_attributes.stripe_money = stripeAmount;
				// The SEK estimate applies this cup's own default currency to the shared amount.
				ic.custom_attributes.stripe_money_in_sek = cup.getDefaultCurrency().estimateSekEquivalent(stripeAmount);
			}
			
			
			
			IntercomManager.me().sendCompany(ic);
			
			
		}
	}
}
