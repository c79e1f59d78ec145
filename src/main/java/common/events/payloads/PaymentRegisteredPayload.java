/*
 * Payload of a PaymentRegistered happening, naming the payment and the club post it belongs to by
 * id.
 */
package common.events.payloads;

import common.events.HappeningPayload;
import common.events.HappeningType;

import modules.regman.iface.economy.Payment;

/**
 * If a new payment is registered.
 *
 */
public class PaymentRegisteredPayload implements HappeningPayload {
	private static final long serialVersionUID = -2872695310427063266L;
	public int regClubPostId;
	public int paymentId;

	public PaymentRegisteredPayload(Payment payment) {
		paymentId = payment.getId();
		// Stored as regClubPostId: the id of the ancestor of the payment's post.
		regClubPostId = payment.getPost().getAncestor().getId();
	}

	@Override
	public HappeningType getType() {
		return HappeningType.PaymentRegistered;
	}


}
