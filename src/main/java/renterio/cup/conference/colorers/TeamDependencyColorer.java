/*
 * Colors club teams by their first team dependency. The key is the club name followed by the
 * linked teams, so teams in one dependency group share a color, and teams without a dependency get
 * none.
 */
package renterio.cup.conference.colorers;

import common.T;
import common.Util;
import common.context.Context;

import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.TeamDependenceImpl;

import org.eclipse.swt.graphics.Color;

import renterio.cup.LotPart;

public class TeamDependencyColorer extends ConferenceColorer {

	public TeamDependencyColorer(LotPart pp) {
		super(pp);
	}

	@Override
	public Color getColor(BaseTeam team, Conference conference) {

		if (team instanceof Team) {

			List<TeamDependence> list = TeamDependenceImpl.byTeam((Team)team);

			if (!list.isEmpty()) {
				// When a team has several dependencies, only the first one listed is used.
				TeamDependence td = list.get(0);

				String clubName = td.getClubPost().getNameString();

				// Each team is formatted, and the list is joined with ", " and a final " and ",
				// for example "X 1, X 2 and X 3".
				String teams = Util.join(td.getTeams(), Context.getContext().getCup().getFormats().format("<*'team_simple'*>"), ", ", T.T(" and "));
				// The club name is removed literally, not as a regular expression
				teams = teams.replace(clubName, "");
				// Removing the club name leaves doubled spaces, as in " 1,  2 and  3". Each pair
				// of whitespace characters becomes one space, giving the key "X:  1, 2 and 3".
				teams = teams.replaceAll("\\s\\s", " ");

				return getColor(clubName + ": " + teams);

			}

		}

		return null;
	}

	@Override
	public String getLabel() {
		return T.T("Lagrelationer");
	}

}
