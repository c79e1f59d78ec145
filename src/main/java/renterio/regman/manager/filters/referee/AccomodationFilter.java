/*
 * Accepts local referees according to whether they have their own accommodation, with the wanted
 * answer fixed at construction.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Shows referees with or without their own accomodation
 */
public class AccomodationFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private boolean hasAccomodation;

	public AccomodationFilter(boolean hasAccomodation) {
		this.hasAccomodation = hasAccomodation;
	}

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		// The false branch is the exact negation of the true branch, so a true filter and a false
		// filter together split every referee between them.
		if (hasAccomodation) {
			return lrpw.hasOwnAccommodation();
		} else {
			return !lrpw.hasOwnAccommodation();
		}
	}

	@Override
	public String toString() {
		if (hasAccomodation) {
			return T.T("Domare med eget boende");
		}
		return T.T("Domare utan eget boende");
	}

}
