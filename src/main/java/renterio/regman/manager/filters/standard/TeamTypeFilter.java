/*
 * Keeps teams whose team type equals the given one; a null type selects teams that have not chosen
 * a type.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.regman.iface.TeamType;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.ObjectUtils;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class TeamTypeFilter extends PostWrapperTeamFilter {
    private TeamType type;

    public TeamTypeFilter(TeamType type){
        this.type = type;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        // ObjectUtils.equals treats two nulls as equal and null against non-null as unequal, so
        // the null filter matches exactly the teams without a type.
        return ObjectUtils.equals(tspw.getTeamType(), type);
    }

    @Override
    public String toString() {
        if(type == null){
            return T.T("Lag som inte valt lagtyp");
        } else {
            // The label names the type by its team type name description in Swedish.
            return T.T("Lag som valt lagtyp X",
                    EntityDescriptionWrapper.describe(type,
                            EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeName)
                            .get(LanguageImpl.svenska()));
        }
    }
}
