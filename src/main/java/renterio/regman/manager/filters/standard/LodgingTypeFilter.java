/*
 * Accepts a team when any lodging after without("removed") uses an alternative of the given
 * lodging type. Failing that, when the parent form requires participant registration and the team
 * has no such lodgings, it tests the type of getLodgingAlternativeGuess instead.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.lodging.iface.LodgingType;
import modules.regman.iface.LodgingAlternative;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class LodgingTypeFilter extends PostWrapperTeamFilter
{
    private LodgingType type;

    public LodgingTypeFilter(LodgingType type)
    {
        this.type = type;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw)
    {
        for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed"))
        {
            if (lspw.getLodgingAlternative().getLodgingType().equals(this.type))
                return true;
        }

        if (tspw.getForm().getParentForm().shouldRequireParticipantRegistration().isTrue()
                && tspw.getLodgings().without("removed").isEmpty())
        {
            LodgingAlternative la = tspw.getLodgingAlternativeGuess();
            // A null guess leads to rejection instead of a type comparison.
            if (la != null && la.getLodgingType().equals(this.type))
                return true;
        }
        
        return false;
    }

    @Override
    public String toString()
    {
        return T.T("Lag som bokat någon X", type.getName().get("name"));
    }
}
