/*
 * Passes the Approved overage-request status to OverageFilter and gives the filter its own label.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

public class ApprovedOverageFilter extends OverageFilter {

	public ApprovedOverageFilter() {
		super(TeamPlayerSubPostWrapper.OverageRequestStatus.Approved);
	}

	@Override
	public String toString() {
		return T.T("Har godkända dispenser");
	}
}
