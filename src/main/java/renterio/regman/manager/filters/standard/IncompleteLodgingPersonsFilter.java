/*
 * Keeps teams whose lodging summary counts a different number of named persons than beds.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class IncompleteLodgingPersonsFilter extends PostWrapperTeamFilter {

	private static final long serialVersionUID = 5346758719815799348L;

	@SuppressWarnings("unchecked")
	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		return !completeLodgingPersons(tspw);
	}

	public boolean completeLodgingPersons(TeamSubPostWrapper tspw) {
		TeamSubPostWrapper.TeamLodgingPersonsSummary sum = tspw.getLodgingPersonsSummary();
		// Complete only on exact equality: 10 persons for 12 beds, or 12 for 10, both make the
		// team incomplete.
		return (sum.persons == sum.beds);
	}

	@Override
	public String toString() {
		return T.T("Lag som inte angett fullständiga namnlistor");
	}
}
