/*
 * Keeps teams with or without arrival information, depending on the constructor flag.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.impl.ArrivalMethod;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class ArrivalInfoFilter extends PostWrapperTeamFilter {

	private boolean shouldhave;

	public ArrivalInfoFilter(boolean shouldhave) {
		this.shouldhave = shouldhave;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		RegClubPostWrapper rcpw = tspw.getParent();
		// Arrival set on the club counts only when a method other than None is chosen and an
		// arrival object exists.
		boolean has = (rcpw.getArrivalMethod() != ArrivalMethod.None && rcpw.getArrival() != null);
		if (!has) {
			// Otherwise any active arrival among the team's non-removed arrivals counts; the loop
			// stops at the first one found.
			for (TeamArrivalSubPostWrapper taspw : tspw.getArrivals().without("removed")) {
				if (taspw.isArrivalActive()) {
					has = true;
					break;
				}
			}
		}

		if (shouldhave)
			return has;
		else
			return !has;
	}

	@Override
	public String toString() {
		return shouldhave ? T.T("Anmälningar med ankomstinfo") : T
				.T("Anmälningar utan ankomstinfo");
	}
}
