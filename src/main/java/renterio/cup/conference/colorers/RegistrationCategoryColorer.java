/*
 * Colors club teams by the category they registered in, read from the team's sub-post, so all
 * teams from one registration category share a color; other team kinds get none.
 */
package renterio.cup.conference.colorers;

import common.T;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;

import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class RegistrationCategoryColorer extends ConferenceColorer {

	public RegistrationCategoryColorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {
		if (team instanceof Team)
			return getColor(((Team)team).getSubPostWrapper().getCategory().getNameString());
		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Ursprungsklass");
	}
}
