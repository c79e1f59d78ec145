/*
 * Splits teams into those placed in a division and those not, with the constructor flag choosing
 * which side is accepted.
 */
package renterio.regman.manager.filters.general;

import common.T;

import modules.cup.iface.Team;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class LottedFilter extends PostWrapperTeamFilter {

	/**
	 * True accepts teams with a division; false accepts all others.
	 */
	private boolean lotted;

	public LottedFilter(boolean lotted) {
		this.lotted = lotted;
	}

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		Team team = tspw.getTeam();
		if (lotted) {
			return team != null && team.getDivision() != null;
		} else {
			// A team with no Team object counts as not lotted, so for every team exactly one of
			// the two flag values accepts it.
			return team == null || team.getDivision() == null;
		}
	}

	@Override
	public String toString() {
		if (lotted) {
			return T.T("Inlottade lag");
		} else {
			return T.T("Ej inlottade lag");
		}
	}
}
