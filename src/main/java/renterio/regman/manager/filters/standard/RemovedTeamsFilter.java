/*
 * Keeps a form post when at least one of its teams has a revision action of REMOVE. It overrides
 * accept so that the team check runs over every team returned by getTeams.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import java.util.Collection;

import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;
import renterio.regman.manager.filters.StandardFormFilterCollection;

public class RemovedTeamsFilter extends PostWrapperTeamFilter {
    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        return tspw.actionMatches(Revision.Action.REMOVE);
    }

    @Override
    public final boolean accept(StandardFormFilterCollection.FilteredStandardPostWrapper pw) {
        // Declared final, so subclasses keep the any-team rule; an empty team collection yields
        // false.
        return acceptAnyTeams(pw.getTeams());
    }

    private boolean acceptAnyTeams(Collection<TeamSubPostWrapper> teams) {
        for (TeamSubPostWrapper tspw : teams) {
            if (acceptTeam(tspw)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return T.T("Urdragna lag");
    }
}
