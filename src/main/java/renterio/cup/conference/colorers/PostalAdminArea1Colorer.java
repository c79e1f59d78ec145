/*
 * Colors club teams by the first-level administrative area of their club's postal address.
 */
package renterio.cup.conference.colorers;

import common.T;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class PostalAdminArea1Colorer extends ConferenceColorer {

	public PostalAdminArea1Colorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {

		if (team instanceof Team) {
			EntityAddressWrapper eaw = ((Team)team).getRegClub().getAddress();

			String key = eaw.getPostalAdminArea1();
			if (!StringUtils.isBlank(key)) {

				// The nation name is appended so that equally named areas in different countries
				// stay apart; an empty or whitespace-only value is passed on unchanged and colored
				// white.
				key += ", " + eaw.getNation().getNameString();

			}

			return getColor(key);
		}

		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Landskap");
	}

}
