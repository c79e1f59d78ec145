/*
 * Flags teams whose team type requires lodging alternatives but whose bookings in those
 * alternatives cover fewer persons than the form's participant calculation counts. Teams without a
 * type, or whose type does not require alternatives, are never flagged.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import java.util.List;

import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.TeamType;
import modules.regman.util.ParticipantCalculationStrategy;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class TooManyParticipantsFilter extends PostWrapperTeamFilter {
    public TooManyParticipantsFilter () {

    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        TeamType tt = tspw.getTeamType();
        if (tt == null || !tt.shouldRequireLodgingAlternatives()) {
            return false;
        }

        // Count booked persons of the registration.
        int booked = 0;
        // Only lodging posts for one of the required alternatives add persons; other lodgings are
        // ignored.
        List<LodgingAlternative> required = tt.getRequiredLodgingAlternatives();
        for (LodgingSubPostWrapper lspw : tspw.getLodgings()) {
            if (required.contains(lspw.getLodgingAlternative())) {
                booked += lspw.getPersons();
            }
        }

        // Get participants in the registration.
        int participants = 
                tspw.getForm().getLodgingSubForm().getParticipantCalculationStrategy().getEnum()
                .calculateParticipants(tspw);

        // Strictly greater: 12 participants against 10 booked persons is flagged, while 10 against
        // 10 is not.
        return participants > booked;
    }

    @Override
    public String toString() {
        return T.T("Färre krävda deltagaravgifter än personer");
    }
}
