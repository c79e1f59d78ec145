/*
 * Keeps teams that have been assigned at least one lodging.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.cup.iface.Team;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.TeamLodgingWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class AssignedLodgingFilter extends PostWrapperTeamFilter {

	@SuppressWarnings("unchecked")
	public AssignedLodgingFilter() {
	}

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		Team team = tspw.getTeam();
		// Registrations without a Team yet cannot have lodging and are rejected.
		if (team == null)
			return false;

		TeamLodgingWrapper tlw = new TeamLodgingWrapper(team);
		// Builds a TeamLodgingWrapper for the team on every call and accepts when its lodging list
		// is non-empty.
		return tlw.getLodging().size() > 0;
	}

	@Override
	public String toString() {
		return T.T("Lag som tilldelats boende");
	}
}
