/*
 * Colors club teams by their nation, using the nation's "name" entry as the key, so every team
 * from one country shares a color; other team kinds get none.
 */
package renterio.cup.conference.colorers;

import common.T;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;

import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class NationColorer extends ConferenceColorer {

	public NationColorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {
		if (team instanceof Team)
			return getColor(((Team)team).getNation().getName().get("name"));
		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Land");
	}
}
