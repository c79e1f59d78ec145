/*
 * Selects, together with StripeMode, which API key StripeUtils.getApiKey returns.
 */
package common.stripe;

public enum StripeOwner {
	cupmanager,
	invite,
	ethos
}
