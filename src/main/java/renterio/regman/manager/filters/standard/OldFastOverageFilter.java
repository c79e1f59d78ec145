/*
 * Accepts clubs that have a post and whose overage wrapper counts more than zero players in any of
 * the chosen request statuses. The public constructor selects Approved, Invalid, Pending and
 * Rejected, and subclasses can pass their own statuses through the protected varargs constructor.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class OldFastOverageFilter extends PostWrapperFilter<RegClubPostWrapper>
{
    private TeamPlayerSubPostWrapper.OverageRequestStatus[] statuses;

    public OldFastOverageFilter()
    {
        this(TeamPlayerSubPostWrapper.OverageRequestStatus.Approved, TeamPlayerSubPostWrapper.OverageRequestStatus.Invalid,
                TeamPlayerSubPostWrapper.OverageRequestStatus.Pending, TeamPlayerSubPostWrapper.OverageRequestStatus.Rejected);
    }
    
    protected OldFastOverageFilter(TeamPlayerSubPostWrapper.OverageRequestStatus...states)
    {
        // The varargs array is kept as the same reference, not copied.
        this.statuses = states;
    }

    @Override
    public boolean accept(RegClubPostWrapper spw)
    {
        if (spw.hasPost())
        {
            return spw.getOverageWrapper().getCount(statuses) > 0;
        }

        return false;
    }

    @Override
    public String toString()
    {
        return T.T("Har överåriga spelare");
    }
}
