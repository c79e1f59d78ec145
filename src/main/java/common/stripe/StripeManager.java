/*
 * Declares the Stripe operations the application calls behind one abstract class. These cover
 * creating, finding and linking connected accounts, bank accounts, terms acceptance, verification
 * uploads, refunds, balances, payouts and terms links. Callers reach the implementation through
 * me(), which takes it from the Context once and then keeps it. ServerStripeManager implements it
 * by delegating to StripeUtils.
 */
package common.stripe;

import common.context.Context;

import java.io.File;
import java.util.Date;
import java.util.List;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;

public abstract class StripeManager {

	private static StripeManager instance;
	/**
	 * Synchronized so concurrent first calls set the instance once. After that the Context is not
	 * consulted again, so a later change there is not picked up. A null from the Context leaves
	 * the field null and is fetched again on the next call.
	 */
	public static synchronized StripeManager me() {
		if (instance == null) {
			instance = Context.getContext().getStripeManager();
		}
		return instance;
	}

	public abstract OrganizerStripeSettings createManagedAccount(Organizer o, StripeMode stripeMode, StripeOwner owner, Nation nation, String email);

	public abstract StripeManagedAccount createManagedAccountOnly(Organizer org, StripeMode mode, StripeOwner stripeOwner, Nation nation, String email);

	/**
	 * Overload that attaches an already existing account instead of creating a new one.
	 */
	public abstract OrganizerStripeSettings createManagedAccount(Organizer org, StripeMode mode, StripeOwner owner, Nation nation, String email, StripeManagedAccount selectedAccount);

	public abstract List<StripeManagedAccount> searchForManagedAccount(StripeMode mode, String name);

	public abstract void addManagedAccountToSearch(StripeManagedAccount acc);
	
	public abstract StripeAccount addBankAccount(Organizer o, String accountId, String routingNr, String accountNumber, String bankName, Nation nation, String currencyCode, String ip);

	public abstract void removeBankAccount(Organizer o, String converted, String existingAccountId);

	public abstract List<StripeAccount> listBankAccounts(Organizer o, String accountId);

	public abstract void updateManagedAccount(OrganizerStripeSettings settings);

	public abstract void acceptTOS(OrganizerStripeSettings stripeSettings, Date date, String ip);

	public abstract void uploadVerification(OrganizerStripeSettings stripeSettings, File file);
	
	/**
	 * Returns a String produced by the refund rather than a model object.
	 */
	public abstract String createStripeRefund(Order o, Payment p, boolean withTransactionFee, String ip);

	public abstract StripeBalance getBalance(String ma);

	public abstract StripeTransfer payout(Organizer o, double amount, StripeAccount acc, String description, String descriptor, String ma, String ip);

	public abstract String generateTosUrl(Cup c, Language lang);

	public abstract String generateTosUrl(Organizer o);

	public abstract StripeManagedAccountStatus getManagedAccountStatus(String id, StripeMode mode, StripeOwner owner);

	public abstract StripeManagedAccount getManagedAccount(String id, StripeMode mode, StripeOwner owner);

}
