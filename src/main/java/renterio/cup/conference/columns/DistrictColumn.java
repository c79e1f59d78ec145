/*
 * Column naming a team's association district: it looks up the team's registered club in
 * CommonAssociationRegister and, when an entry exists, joins the entry's region and the name of
 * the nation loaded by the entry's nation id with a space.
 */
package renterio.cup.conference.columns;

import common.T;

import modules.EntityFactory;
import modules.common.CommonAssociationRegister;
import modules.common.impl.NationImpl;
import modules.cup.iface.Team;

import renterio.regman.manager.column.Column;

public class DistrictColumn extends Column<Object> {

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof Team) {
			Team team = (Team) object;
			CommonAssociationRegister.CommonAssociationEntry entry = CommonAssociationRegister.find(
					team.getRegClub());
			if(entry != null) {
				return entry.region + " " + EntityFactory.get(entry.nationId, NationImpl.class)
						.getNameString();
			}
		}
		return "";
	}

	@Override
	public String getTitle() {
		return T.T("Föreningsdistrikt");
	}

}
