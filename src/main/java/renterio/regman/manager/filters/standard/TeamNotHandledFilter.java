/*
 * Keeps teams that are neither manifested nor on standby; a team with either flag set is rejected.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class TeamNotHandledFilter extends PostWrapperTeamFilter {
    public TeamNotHandledFilter(){
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        return !tspw.isManifested() &&
                !tspw.isStandby();
    }

    @Override
    public String toString() {
        return T.T("Ej godkända lag som inte är på reservlista");
    }
}
