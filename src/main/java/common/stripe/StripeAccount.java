/*
 * Serializable snapshot of one bank account attached to a Stripe account, filled field by field
 * from a Stripe BankAccount in ServerStripeManager.listBankAccounts.
 */
package common.stripe;

import java.io.Serializable;
import java.util.Map;

public class StripeAccount implements Serializable {
	private static final long serialVersionUID = 6753524127419806935L;

	/**
	 * The first six fields are final and fixed at construction; the remaining ones are public and
	 * can be reassigned.
	 */
	public final String id;
	public final String object;
	public final String account;
	public final String currency;
	public final String customer;
	public final Map<String, String> metadata;
	public String accountHolderName;
	public String accountHolderType;
	public String fingerprint;
	public String last4;
	public String bankName;
	/**
	 * Boxed, so it can hold null as well as true or false.
	 */
	public Boolean validated;
	public String status;

	public StripeAccount(String id, String object, String account, String currency, String customer, Map<String, String> metadata, String accountHolderName, String accountHolderType, String fingerprint, String last4, String bankName, Boolean validated, String status) {
		this.id = id;
		this.object = object;
		this.account = account;
		this.currency = currency;
		this.customer = customer;
		this.metadata = metadata;
		this.accountHolderName = accountHolderName;
		this.accountHolderType = accountHolderType;
		this.fingerprint = fingerprint;
		this.last4 = last4;
		this.bankName = bankName;
		this.validated = validated;
		this.status = status;
	}

}
