/*
 * Colors each team by its assigned area: the formatted area name becomes the key that the base
 * class maps to a pooled color, so teams sharing an area share a color and a team with no area
 * gets none.
 */
package renterio.cup.conference.colorers;

import common.T;

import modules.common.iface.Location;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.schedule.impl.TeamAreaWrapper;

import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class AreaColorer extends ConferenceColorer {

	public AreaColorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {
		Location area = new TeamAreaWrapper(team).getArea();
		if (area != null)
			return getColor(area.getName().format("<'name'>"));
		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Boendeområde");
	}

}
