/*
 * Team-level counterpart of OldFastOverageFilter: it accepts a team when its overage wrapper
 * counts more than zero players in the chosen request statuses. The no-argument constructor
 * selects Approved, Invalid, Pending and Rejected, and PendingOverageFilter narrows the set
 * through the protected constructor.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class OverageFilter extends PostWrapperTeamFilter
{
    private TeamPlayerSubPostWrapper.OverageRequestStatus[] statuses;

    public OverageFilter()
    {
        this(TeamPlayerSubPostWrapper.OverageRequestStatus.Approved, TeamPlayerSubPostWrapper.OverageRequestStatus.Invalid,
                TeamPlayerSubPostWrapper.OverageRequestStatus.Pending, TeamPlayerSubPostWrapper.OverageRequestStatus.Rejected);
    }
    
    protected OverageFilter(TeamPlayerSubPostWrapper.OverageRequestStatus...states)
    {
        this.statuses = states;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw)
    {
        // A single player in a chosen status is enough for the team to pass.
        return tspw.getOverageWrapper().getCount(statuses) > 0;
    }

    @Override
    public String toString()
    {
        return T.T("Har överåriga spelare");
    }
}
