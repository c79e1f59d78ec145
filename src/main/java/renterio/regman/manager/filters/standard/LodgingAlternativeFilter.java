/*
 * Accepts a team that has booked the given lodging alternative, either through an entry from
 * findLodgingNew whose action is not REMOVE, or, when the parent form requires participant
 * registration and the team has no lodgings after without("removed"), through the alternative
 * returned by getLodgingAlternativeGuess.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.Util;

import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class LodgingAlternativeFilter extends PostWrapperTeamFilter
{
    private LodgingAlternative la;

    public LodgingAlternativeFilter(LodgingAlternative la)
    {
        this.la = la;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw)
    {
        LodgingSubPostWrapper lspw = tspw.findLodgingNew(la, null, "!removed");
        if (lspw != null && !lspw.actionMatches(Revision.Action.REMOVE))
            return true;

        // The guess is consulted only when no lodging entry is left, so a team with a real booking
        // of another alternative is never matched by its guess.
        if (tspw.getForm().getParentForm().shouldRequireParticipantRegistration().isTrue()
                && tspw.getLodgings().without("removed").isEmpty())
        {
            // Skip if has registered any lodging.
            LodgingAlternative la = tspw.getLodgingAlternativeGuess();
            // The local guess shadows the field, so this.la is needed to reach the alternative
            // chosen at construction.
            if (Util.equals(la, this.la))
                return true;
        }
        
        return false;
    }

    @Override
    public String toString()
    {
        return T.T("Lag som bokat X", la.getCompleteNameString());
    }
}
