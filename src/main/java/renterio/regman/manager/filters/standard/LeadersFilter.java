/*
 * Keeps or drops teams by whether their team-leader list, after without("removed"), is non-empty,
 * matched against the flag given at construction.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class LeadersFilter extends PostWrapperTeamFilter
{
    private boolean hasLeaders;

    public LeadersFilter(boolean hasLeaders)
    {
        this.hasLeaders = hasLeaders;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw)
    {
        boolean has = !tspw.getTeamleaders().without("removed").isEmpty();
        // Comparing for equality lets one class serve both choices: with hasLeaders false, a team
        // with no leaders passes.
        return hasLeaders == has;
    }

    @Override
    public String toString()
    {
        return hasLeaders ? T.T("Har lagledare") : T.T("Har inga lagledare");
    }
}
