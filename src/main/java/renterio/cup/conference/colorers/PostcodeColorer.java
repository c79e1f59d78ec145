/*
 * Colors club teams whose club address is in the nation with code "SE" by the address region,
 * uppercased so that case variants share a key. Clubs in other or unknown nations get no color.
 */
package renterio.cup.conference.colorers;

import common.T;
import common.Util;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;

import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class PostcodeColorer extends ConferenceColorer {

	public PostcodeColorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam baseTeam, Conference conference) {
		if (baseTeam instanceof Team) {
			Team team = (Team)baseTeam;
			EntityAddressWrapper eaw = team.getRegClub().getAddress();
			if (eaw.getNation() != null && eaw.getNation().getCode().equals("SE")) {
				String region = eaw.getRegion();
				if (region.isEmpty()) {
					// An empty region becomes the empty key, which getColor colors white.
					return getColor("");
				} else {
					return getColor(Util.toUpperCase(region));
				}
			}
		}

		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Postkodsområde");
	}

}
