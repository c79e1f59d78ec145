/*
 * Column giving the city from the address of a team's registered club; non-team rows show an empty
 * string.
 */
package renterio.cup.conference.columns;

import common.T;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Team;

import renterio.regman.manager.column.Column;

public class CityColumn extends Column<Object>{

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof Team) {
			Team team = (Team) object;
			EntityAddressWrapper eaw = team.getRegClub().getAddress();
			return eaw.getCity();
		}
		return "";
	}

	@Override
	public String getTitle() {
		return T.T("Stad");
	}

}
