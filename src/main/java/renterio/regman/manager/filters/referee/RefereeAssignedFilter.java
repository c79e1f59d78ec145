/*
 * Accepts local referees according to whether their referee has any assigned matches, with the
 * wanted answer fixed at construction.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.referee.iface.Referee;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Shows referees with or without assigned games
 */
public class RefereeAssignedFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private boolean shouldHaveMatches;

	public RefereeAssignedFilter(boolean hasMatches) {
		this.shouldHaveMatches = hasMatches;
	}

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {

		Referee ref = lrpw.getReferee();
		boolean hasMatches;
		// A post without a referee counts as having no matches, so it is accepted when
		// shouldHaveMatches is false and rejected when it is true.
		if (ref != null) {
			hasMatches = ref.getMatches().size() > 0;
		} else {
			hasMatches = false;
		}
		return shouldHaveMatches == hasMatches;

	}

	@Override
	public String toString() {
		if (shouldHaveMatches) {
			return T.T("Domare med tilldelade matcher");
		}
		return T.T("Domare utan tilldelade matcher");
	}

}
