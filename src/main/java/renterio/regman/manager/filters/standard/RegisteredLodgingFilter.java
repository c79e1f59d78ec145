/*
 * Keeps teams whose lodging posts not marked "removed" book at least one person when the flag is
 * true, or book none when it is false.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class RegisteredLodgingFilter extends PostWrapperTeamFilter {
    private boolean shouldHaveLodging;

    public RegisteredLodgingFilter(boolean shouldHaveLodging){
        this.shouldHaveLodging = shouldHaveLodging;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        int persons = 0;

        for(LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
            // Running total of persons; the loop stops as soon as it turns positive, so for posts
            // of 0 and 3 persons it stops after the second.
            persons +=  lspw.getPersons();

            if(persons > 0) break;
        }

        return (persons > 0) == shouldHaveLodging;
    }

    @Override
    public String toString() {
        if(shouldHaveLodging){
            return T.T("Lag som bokat deltagaravgifter");
        } else {
            return T.T("Lag utan deltagaravgifter");
        }
    }
}
