/*
 * Team filter that keeps teams with at least one cost post that is not marked removed, and labels
 * itself with a translated description.
 */
package renterio.regman.manager.filters;

import common.T;

import modules.regman.wrap.team.TeamSubPostWrapper;

public class ExtraCostsFilter extends PostWrapperTeamFilter {

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		return !tspw.getCostPosts().without("removed").isEmpty();
	}

	@Override
	public String toString() {
		return T.T("Lag med tillagda kostnader");
	}


}
