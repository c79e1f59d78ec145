/*
 * Keeps teams whose standby flag equals the flag given at construction, so true selects teams on
 * the standby list and false selects all the others.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class TeamStandbyFilter extends PostWrapperTeamFilter {
    private static final long serialVersionUID = 3632301492775813622L;

    private boolean standby;

    public TeamStandbyFilter(boolean standby){
        this.standby = standby;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        return tspw.isStandby() == standby;
    }

    @Override
    public String toString() {
        return standby ?
                T.T("Lag på reservlista") :
                T.T("Lag som inte är på reservlista");
    }
}
