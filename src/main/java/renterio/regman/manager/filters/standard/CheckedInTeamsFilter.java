/*
 * Keeps teams by check-in state: the constructor flag true selects checked-in teams, false selects
 * teams not yet checked in.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class CheckedInTeamsFilter extends PostWrapperTeamFilter {

	private boolean onlyCheckedInTeams;

	public CheckedInTeamsFilter(boolean checkedin) {
		this.onlyCheckedInTeams = checkedin;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		if (onlyCheckedInTeams)
			return tspw.hasCheckedIn();
		else
			return !tspw.hasCheckedIn();
	}

	@Override
	public String toString() {
		return onlyCheckedInTeams ? T.T("Anmälningar med incheckade lag") : T
				.T("Anmälningar med ej incheckade lag");
	}
}
