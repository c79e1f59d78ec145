/*
 * Team filter that keeps teams which have booked lodging extras. It sums the bookings of every
 * extra not marked removed across the team's lodgings not marked removed, and accepts the team
 * when the sum is above zero.
 */
package renterio.regman.manager.filters;

import common.T;

import modules.regman.collection.PostCollection;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class LodgingExtraFilter extends PostWrapperTeamFilter {

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		int sum = 0;
		for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
			PostCollection<LodgingExtraSubPostWrapper> extras = lspw.getLodgingExtras().without("removed");
			for (LodgingExtraSubPostWrapper lespw : extras)
				sum += lespw.getBookings();
		}

		// For example, extras with 0 and 3 bookings sum to 3 and the team is accepted, while
		// all-zero bookings reject it.
		return sum > 0;
	}

	@Override
	public String toString() {
		return T.T("Lag som bokat tillägg på boende");
	}
	
	
}
