/*
 * Column that shows a team's area, the Location found through TeamAreaWrapper for a BaseTeam and
 * rendered with the 'name' format.
 */
package renterio.cup.conference.columns;

import common.T;

import modules.common.iface.Location;
import modules.cup.iface.BaseTeam;
import modules.schedule.impl.TeamAreaWrapper;

import renterio.regman.manager.column.Column;

public class AreaColumn extends Column<Object>{

	@Override
	public String getFormat() {
		return "<'name'>";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof BaseTeam) {
			Location area = new TeamAreaWrapper((BaseTeam)object).getArea();
			// A team without an area falls back to "", as non-team rows do.
			if(area != null) {
				return area;
			}
		}
		return "";
	}

	@Override
	public String getTitle() {
		return T.T("Område");
	}

}
