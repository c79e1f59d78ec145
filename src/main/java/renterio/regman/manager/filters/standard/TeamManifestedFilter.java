/*
 * Keeps teams whose manifested state equals the flag given at construction: true keeps manifested
 * teams, and false keeps all the others.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class TeamManifestedFilter extends PostWrapperTeamFilter {
    private boolean shouldBeManifested;

    public TeamManifestedFilter(boolean shouldBeManifested){
        this.shouldBeManifested = shouldBeManifested;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        // A plain equality on the flag, so each team falls into exactly one of the two variants.
        return tspw.isManifested() == shouldBeManifested;
    }

    @Override
    public String toString() {
        return shouldBeManifested ?
                T.T("Anmälningar med godkända lag") :
                T.T("Anmälningar med ej godkända lag");
    }
}
