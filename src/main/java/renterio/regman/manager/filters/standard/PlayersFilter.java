/*
 * Keeps a team when the question "does it have players not marked "removed"?" gets the answer
 * given at construction. True keeps teams with players, and false keeps teams without any.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class PlayersFilter extends PostWrapperTeamFilter {
    private boolean shouldHavePlayers;

    public PlayersFilter(boolean hasPlayers){
        this.shouldHavePlayers = hasPlayers;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        // Removed players are left out before counting, so a team whose players were all removed
        // counts as having none.
        boolean has = tspw.getPlayers().without("removed").size() > 0;

        return has == shouldHavePlayers;
    }

    @Override
    public String toString() {
        return shouldHavePlayers ?
                T.T("Har spelare") :
                T.T("Lag utan spelare");
    }
}
