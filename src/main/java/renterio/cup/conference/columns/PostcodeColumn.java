/*
 * Column describing the postal area of a team's club address: a fixed label when no nation is set,
 * region and postcode for addresses with nation code "SE", and an empty string otherwise.
 */
package renterio.cup.conference.columns;

import common.T;
import common.Util;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Team;

import renterio.regman.manager.column.Column;

public class PostcodeColumn extends Column<Object>{

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof Team) {
			Team team = (Team) object;
			EntityAddressWrapper eaw = team.getRegClub().getAddress();
			if(eaw.getNation() == null) {
				return T.T("Inget land");
			}
			else if(Util.equals(eaw.getNation().getCode(), "SE")) {
				String region = eaw.getRegion();
				if(region.isEmpty()) {
					return T.T("Okänt (X)", eaw.getPostal());
				}
				// E.g. region "ab" and postcode "12345" give "AB (12345)".
				return Util.toUpperCase(region) + " (" + eaw.getPostal() + ")";
			}
		}
		return "";
	}

	@Override
	public String getTitle() {
		return T.T("Postkod");
	}

}
