/*
 * Colors club teams by the second-level administrative area of their club's postal address.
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

public class PostalAdminArea2Colorer extends ConferenceColorer {

	public PostalAdminArea2Colorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {

		if (team instanceof Team) {
			EntityAddressWrapper eaw = ((Team)team).getRegClub().getAddress();

			String key = eaw.getPostalAdminArea2();
			if (!StringUtils.isBlank(key)) {

				// The key adds the first-level area and the nation, so a second-level name reused
				// under another first-level area or nation gets its own color. An empty or
				// whitespace-only value is colored white.
				key += ", " + eaw.getPostalAdminArea1() + ", " + eaw.getNation().getNameString();

			}

			return getColor(key);
		}

		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Kommun");
	}

}
