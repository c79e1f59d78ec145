/*
 * Passes the Invalid overage-request status to OverageFilter and gives the filter its own label.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

public class InvalidOverageFilter extends OverageFilter {

	public InvalidOverageFilter() {
		super(TeamPlayerSubPostWrapper.OverageRequestStatus.Invalid);
	}

	@Override
	public String toString() {
		return T.T("Saknar dispensansökan");
	}
}
