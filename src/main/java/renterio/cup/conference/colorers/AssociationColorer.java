/*
 * Colors club teams by the association district found for their club. The key joins the entry's
 * region with its nation's name, so equal region names in different nations get separate colors.
 * Clubs with no entry, and objects that are not Team, get no color.
 */
package renterio.cup.conference.colorers;

import common.T;

import modules.EntityFactory;
import modules.common.CommonAssociationRegister;
import modules.common.impl.NationImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;

import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class AssociationColorer extends ConferenceColorer {

	public AssociationColorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {

		if (team instanceof Team) {
			CommonAssociationRegister.CommonAssociationEntry entry = CommonAssociationRegister.find(team.getRegClub());
			if (entry != null) {
				return getColor(entry.region + " " + EntityFactory.get(entry.nationId, NationImpl.class).getNameString());
			}
		}

		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Föreningsdistrikt");
	}

}
