/*
 * Serializable snapshot of a connected account's readiness, built in
 * ServerStripeManager.getManagedAccountStatus. It holds terms acceptance, the payout and charge
 * flags, and the verification fields needed, disabled reason and deadline.
 */
package common.stripe;

import common.Util;

import java.io.Serializable;
import java.util.List;

public class StripeManagedAccountStatus implements Serializable {
	private static final long serialVersionUID = 675352888419806935L;

	public final String id;
	public final boolean payouts_enabled;
	public final boolean charges_enabled;
	public final List<String> fields_needed;
	public final String disabled_reason;
	public final Long due_by;
	public final boolean acceptedTos;

	public StripeManagedAccountStatus(String id, boolean acceptedTos, Boolean payouts_enabled, Boolean charges_enabled, List<String> fields_needed, String disabled_reason, Long due_by) {
		this.id = id;
		this.acceptedTos = acceptedTos;
		// The boxed flags go through Util.coalesce with false as the second argument, and the
		// result is unboxed into the primitive field.
		this.payouts_enabled = Util.coalesce(payouts_enabled, false);
		this.charges_enabled = Util.coalesce(charges_enabled, false);
		this.fields_needed = fields_needed;
		this.disabled_reason = disabled_reason;
		this.due_by = due_by;
	}

}
