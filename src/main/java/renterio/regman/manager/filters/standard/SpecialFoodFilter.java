/*
 * Keeps teams with any special food booking not marked "removed". The parent form's setting
 * decides whether individual special food posts or team special food are read.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.iface.RegClubForm;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class SpecialFoodFilter extends PostWrapperTeamFilter {
    private static final long serialVersionUID = 2293453167071894749L;

    public SpecialFoodFilter(){

    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {

        RegClubForm form = tspw.getForm().getParentForm();

        // Only the list chosen by the form setting counts; bookings of the other kind are ignored.
        if(form.useIndividualSpecialFood().isTrue()) {
            return tspw.getIndividualSpecialFoodPosts().without("removed").size() > 0;
        } else {
            return tspw.getSpecialFood().without("removed").size() > 0;
        }
    }

    @Override
    public String toString() {
        return T.T("Lag som bokat specialmat");
    }
}
