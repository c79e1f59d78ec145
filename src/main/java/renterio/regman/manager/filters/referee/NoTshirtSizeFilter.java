/*
 * Accepts local referees whose shirt size is missing.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.referee.iface.Referee;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Shows only referees who don't have t-shirt size chosen
 */
public class NoTshirtSizeFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private static final long serialVersionUID = 7627447536145838954L;

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		// A null size and the Unknown size are both treated as missing, so a size left at Unknown
		// is listed alongside one that was never set.
		return lrpw.getShirtSize() == null || lrpw.getShirtSize() == Referee.RefereeShirtSizes.Unknown;
	}

	@Override
	public String toString() {
		return T.T("Ingen tröjstorlek");
	}

}
