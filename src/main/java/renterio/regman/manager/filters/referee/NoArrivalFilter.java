/*
 * Accepts only local referees whose getArrival returns null, meaning no arrival is recorded; it
 * takes no settings and shows a fixed label.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Shows only referees who haven't registered arrival
 */
public class NoArrivalFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private static final long serialVersionUID = 7627447536145838954L;

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		return lrpw.getArrival() == null;
	}

	@Override
	public String toString() {
		return T.T("Ingen ankomstinformation");
	}

}
