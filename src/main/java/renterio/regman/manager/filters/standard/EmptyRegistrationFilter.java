/*
 * Keeps club registrations that have no teams left once teams marked removed are left out.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class EmptyRegistrationFilter extends PostWrapperFilter<RegClubPostWrapper> {

	@SuppressWarnings("unchecked")
	@Override
	public boolean accept(RegClubPostWrapper spw) {
		// A registration whose teams are all marked removed counts as empty too.
		return spw.getTeams().without("removed").size() == 0;
	}

	@Override
	public String toString() {
		return T.T("Anmälningar utan lag");
	}
}
