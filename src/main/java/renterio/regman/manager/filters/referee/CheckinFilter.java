/*
 * Accepts only local referees for whom hasCheckedIn returns false; it takes no settings, so every
 * instance filters the same way and shows one fixed label.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Shows only referees who haven't checked in
 */
public class CheckinFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private static final long serialVersionUID = 7627447536145838951L;

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		return !lrpw.hasCheckedIn();
	}

	@Override
	public String toString() {
		return T.T("Inte checkat in");
	}

}
