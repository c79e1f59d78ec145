/*
 * Column showing a team's lodging as resolved by TeamLodgingWrapper, rendered with the 'name'
 * format; non-team rows show an empty string.
 */
package renterio.cup.conference.columns;

import common.T;

import modules.cup.iface.Team;
import modules.regman.wrap.util.TeamLodgingWrapper;

import renterio.regman.manager.column.Column;

public class LodgingColumn extends Column<Object>{

	@Override
	public String getFormat() {
		return "<'name'>";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof Team) {
			return new TeamLodgingWrapper((Team)object).getLodging();
		}
		return "";
	}

	@Override
	public String getTitle() {
		return T.T("Boende");
	}

}
