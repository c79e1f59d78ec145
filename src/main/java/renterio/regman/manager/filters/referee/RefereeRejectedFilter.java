/*
 * Accepts only local referees for which isRejected().isTrue() holds; it takes no settings and
 * shows a fixed label.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Only show rejected referees
 */
public class RefereeRejectedFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		return lrpw.isRejected().isTrue();
	}

	@Override
	public String toString() {
		return T.T("Nekade anmälningar");
	}

}
