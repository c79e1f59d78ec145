/*
 * Picks test or live Stripe mode from demo and test flags.
 */
package common.stripe;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.iface.CupForm;

public enum StripeMode {
	test,
	live;
	
	public static StripeMode getStripeMode(Cup cup, Edition edition) {
		// Live only when neither the cup nor the edition is a demo; either flag forces test.
		return (!cup.isDemo() && !edition.isDemo()) ? live : test;
	}
	
	public static StripeMode getStripeMode(CupForm form) {
		// A form also falls back to test when it is in test mode.
		return (!form.isTestMode() && !form.getEdition().isDemo() && !form.getEdition().getCup().isDemo()) ? live : test;
	}
}
