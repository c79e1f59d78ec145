/*
 * Accepts club registrations whose payment total, read from a new ClubMoneyWrapper built around
 * the registration, is below one.
 */
package renterio.regman.manager.filters.general;

import common.T;

import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class PayedZeroFilter extends PostWrapperFilter<RegClubPostWrapper> {

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
		// Comparing with less than one also accepts negative totals, not only an exact zero.
		return cmw.payed() < 1;
	}
	
	@Override
	public String toString() {
		return T.T("Anmälningar som inte betalat något");
	}
}
