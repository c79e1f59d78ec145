/*
 * Accepts only local referees for whom hasCheckedOut returns true; it takes no settings, so every
 * instance filters the same way and shows one fixed label.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Shows only referees who have checked out
 */
public class CheckoutFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private static final long serialVersionUID = 7627447536145838953L;

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		return lrpw.hasCheckedOut();
	}

	@Override
	public String toString() {
		return T.T("Har checkat ut");
	}

}
