/*
 * Colors club teams by the postal city of their registration club's address; teams without a
 * registration club, and other team kinds, get no color.
 */
package renterio.cup.conference.colorers;

import common.T;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class CityColorer extends ConferenceColorer {

	public CityColorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {

		if (team instanceof Team) {
			RegistrationClub rc = ((Team)team).getRegClub();
			if (rc == null) return null;
			EntityAddressWrapper eaw = rc.getAddress();


			String key = eaw.getPostalCity();
			if (!StringUtils.isBlank(key)) {

				// The nation name is appended so that cities with the same name in different
				// countries get separate keys; an empty or whitespace-only city skips this and is
				// colored white by getColor.
				key += ", " + eaw.getNation().getNameString();

			}

			return getColor(key);
		}

		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Stad");
	}

}
