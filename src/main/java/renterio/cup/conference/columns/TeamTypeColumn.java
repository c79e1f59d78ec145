/*
 * Column showing the team type from a team's sub-post, rendered with the 'langName' format.
 */
package renterio.cup.conference.columns;

import common.T;

import modules.cup.iface.Team;
import modules.regman.iface.TeamType;

import renterio.regman.manager.column.Column;

public class TeamTypeColumn extends Column<Object>{

	@Override
	public String getFormat() {
		return "<'langName'>";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof Team) {
			TeamType type = ((Team)object).getSubPostWrapper().getTeamType();
			// A team without a type gives an empty string rather than null, matching non-team
			// rows.
			if(type == null) {
				return "";
			}
			return type;
		}
		return "";
	}

	@Override
	public String getTitle() {
		return T.T("Lagtyp");
	}

}
