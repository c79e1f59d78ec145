/*
 * Serializable summary of a Stripe connected account: its id, business name, mode, owner,
 * verification status, organisation number from metadata and default currency.
 */
package common.stripe;

import com.stripe.model.Account;

import java.io.Serializable;

public class StripeManagedAccount implements Serializable {
	private static final long serialVersionUID = 675352888419806935L;

	public final String id;
	public final String name;
	public final StripeMode mode;
	public final StripeOwner owner;
	public final StripeStatus status;
	public final String meta_organisation_number;
	public final String currencyCode;

	public StripeManagedAccount(String id, String name, StripeMode mode, StripeOwner owner, StripeStatus status, String organisationNr) {
		this.id = id;
		this.name = name;
		this.mode = mode;
		this.owner = owner;
		this.status = status;
		this.meta_organisation_number = organisationNr;
		// Built without a Stripe Account, so no currency is known.
		this.currencyCode = null;
	}

	public StripeManagedAccount(Account a, StripeMode mode, StripeOwner owner) {
		this.id = a.getId();
		this.name = a.getBusinessName();
		this.mode = mode;
		this.owner = owner;
		// valueOf needs the verification status string to be exactly unverified, pending or
		// verified, otherwise it throws IllegalArgumentException.
		this.status = StripeStatus.valueOf(a.getLegalEntity().getVerification().getStatus());
		this.currencyCode = a.getDefaultCurrency();
		// Without metadata the number is empty; with metadata lacking the key it becomes null.
		String orgNr = "";
		if (a.getMetadata() != null) {
			orgNr = a.getMetadata().get("organisation_number");
		}
		this.meta_organisation_number = orgNr;
	}

}
