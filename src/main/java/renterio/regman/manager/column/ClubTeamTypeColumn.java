/*
 * Lists the distinct team type names of a manifested club's non-removed teams, separated by
 * commas. Teams without a type add one shared placeholder text.
 */
package renterio.regman.manager.column;

import common.Util;
import common.context.Context;

import java.util.LinkedHashSet;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LanguageImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.iface.TeamType;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class ClubTeamTypeColumn extends Column<Object> {

	@Override
	public String getTitle() {
		return common.T.T("Lagtyp");
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		Set<String> teamTypes = new LinkedHashSet<>();
		if (rcpw.isManifested()) {
			PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
			for (TeamSubPostWrapper tspw : teams) {
				TeamType tt = tspw.getTeamType();
				if (tt != null) {
					// The name is taken in the context language, or in LanguageImpl.svenska() when
					// the context has none. The set keeps each name once, so three teams of one
					// type and one untyped team give two entries.
					teamTypes.add(EntityDescriptionWrapper.describe(tt, EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeName).get(Context.getContext().getLanguage().or(LanguageImpl.svenska())));
				}
				else {
					teamTypes.add(common.T.T("Ej vald"));
				}
			}
		}
		// Gives "" when the registration is not manifested or has no non-removed teams.
		return Util.join(teamTypes, ", ");
	}

}
