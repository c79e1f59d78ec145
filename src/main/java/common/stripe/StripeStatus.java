/*
 * Verification states of a connected account; StripeManagedAccount maps Stripe's status string
 * onto these names with valueOf.
 */
package common.stripe;

public enum StripeStatus {
	unverified,
	pending,
	verified
}
