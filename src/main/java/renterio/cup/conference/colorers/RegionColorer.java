/*
 * Colors club teams by the 'area' field formatted from their nation's name, so all nations in one
 * area share a color; other team kinds get none.
 */
package renterio.cup.conference.colorers;

import common.T;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;

import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class RegionColorer extends ConferenceColorer {

	public RegionColorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {
		if (team instanceof Team)
			return getColor(((Team)team).getNation().getName().format("<'area' format='up'>"));
		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Landsregion (Sverige, Skandinavien...)");
	}

}
