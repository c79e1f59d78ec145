/*
 * Accepts first-time or returning local referees, depending on the flag given at construction.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Filters for first-time or returning referees
 */
public class FirstTimeFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private boolean isFirstTime;

	public FirstTimeFilter(boolean isFirstTime) {
		this.isFirstTime = isFirstTime;
	}

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		// The false branch is the exact negation, so a true filter and a false filter together
		// cover every referee exactly once.
		if (isFirstTime) {
			return lrpw.isFirstTime();
		} else {
			return !lrpw.isFirstTime();
		}
	}

	@Override
	public String toString() {
		if (isFirstTime) {
			return T.T("Förstagångs-domare");
		} else {
			return T.T("Domare som dömt tidigare");
		}
	}

}
