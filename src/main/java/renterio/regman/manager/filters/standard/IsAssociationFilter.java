/*
 * Keeps club registrations that claim to be an association; with the constructor flag set, the
 * claim must also be confirmed.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class IsAssociationFilter extends PostWrapperFilter<RegClubPostWrapper> {

	private static final long serialVersionUID = 8011177127956911125L;

	private boolean onlyConfirmed;

	public IsAssociationFilter(boolean onlyConfirmed) {
		this.onlyConfirmed = onlyConfirmed;
	}

	@Override
	public boolean accept(RegClubPostWrapper spw) {
		// A registration that does not claim association status is rejected in both modes.
		if (spw.getClaimsAssociation()) {
			if (onlyConfirmed)
				return spw.isConfirmedAssociation();
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return onlyConfirmed ? T.T("Verifierade föreningar") : T.T("Föreningar");
	}
}
