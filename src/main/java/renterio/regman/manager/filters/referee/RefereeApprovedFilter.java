/*
 * Splits local referees by whether their status is Manifest, with the side to keep fixed at
 * construction.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Shows referees that are or are not manifest
 */
public class RefereeApprovedFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private boolean isApproved;

	public RefereeApprovedFilter(boolean isApproved) {
		this.isApproved = isApproved;
	}

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		if (isApproved) {
			return lrpw.getRefereeStatus() == LocalRefereePostWrapper.LocalRefereeStatus.Manifest;
		} else {
			// Any status other than Manifest, including null, counts as not approved, because the
			// enum is compared by identity.
			return lrpw.getRefereeStatus() != LocalRefereePostWrapper.LocalRefereeStatus.Manifest;
		}
	}

	@Override
	public String toString() {
		if (isApproved) {
			return T.T("Godkända anmälningar");
		} else {
			return T.T("Inte godkända anmälningar");
		}
	}

}
