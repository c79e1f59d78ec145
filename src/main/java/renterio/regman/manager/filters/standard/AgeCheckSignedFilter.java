/*
 * Keeps teams whose signed age-check state equals the flag given to the constructor: true selects
 * signed teams, false selects unsigned ones, and toString wording follows the flag.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class AgeCheckSignedFilter extends PostWrapperTeamFilter {

	private static final long serialVersionUID = -4626428151849658368L;

	private boolean signed;

	@SuppressWarnings("unchecked")
	public AgeCheckSignedFilter(boolean signed) {
		this.signed = signed;
	}

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		return tspw.hasSignedAgeCheck() == signed;
	}

	@Override
	public String toString() {
		return signed ? T.T("Lag med signerad ålderskontroll") : T
				.T("Lag utan signerad ålderskontroll");
	}
}
