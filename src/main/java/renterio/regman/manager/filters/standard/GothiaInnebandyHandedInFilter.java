/*
 * Keeps teams whose handed-in-players state equals the constructor flag; the labels are fixed
 * strings not passed through T.T.
 */
package renterio.regman.manager.filters.standard;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class GothiaInnebandyHandedInFilter extends PostWrapperTeamFilter {

	private static final long serialVersionUID = 3242492055166552328L;
	private boolean state;

	@SuppressWarnings("unchecked")
	public GothiaInnebandyHandedInFilter(boolean state) {
		this.state = state;
	}

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		return tspw.hasHandedInPlayers() == state;
	}

	@Override
	public String toString() {
		return state ? "Har lämnat in spelare" : "Har inte lämnat in spelare";
	}
}
