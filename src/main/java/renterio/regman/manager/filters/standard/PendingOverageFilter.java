/*
 * Narrows the team overage filter to players whose request status is Pending or Invalid, and gives
 * it its own label.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

public class PendingOverageFilter extends OverageFilter
{
    public PendingOverageFilter()
    {
        super(TeamPlayerSubPostWrapper.OverageRequestStatus.Pending, TeamPlayerSubPostWrapper.OverageRequestStatus.Invalid);
    }

    @Override
    public String toString()
    {
        return T.T("Har väntande dispenser");
    }
}
