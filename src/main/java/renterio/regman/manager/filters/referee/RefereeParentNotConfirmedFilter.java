/*
 * Accepts local referees younger than 18 whose parent confirmation is missing.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Shows only underage referees whose parent or guardian hasn't confirmed
 */
public class RefereeParentNotConfirmedFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private static final long serialVersionUID = -7653868414993130765L;

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		// The age bound is strict: a 17-year-old without confirmation is listed, but an
		// 18-year-old never is, whatever hasParentConfirmed says.
		return lrpw.getAge() < 18 && !lrpw.hasParentConfirmed();
	}

	@Override
	public String toString() {
		return T.T("Domare som behöver målmans bekräftelse");
	}

}
