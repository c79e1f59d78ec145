/*
 * An OverageFilter fixed to the Rejected overage request status, with its own label.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

public class RejectedOverageFilter extends OverageFilter {
    public RejectedOverageFilter() {
        super(TeamPlayerSubPostWrapper.OverageRequestStatus.Rejected);
    }

    @Override
    public String toString() {
        return T.T("Har nekade dispenser");
    }
}
