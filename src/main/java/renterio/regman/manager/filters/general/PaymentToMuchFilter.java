/*
 * Accepts club registrations whose total payments exceed the team-cost receipt amount, provided
 * each team that is not removed meets its team type's lodging requirement. The requirement matches
 * the fully paid side of the payment filter: a team whose type lists required lodging alternatives
 * needs a lodging for at least one of them, not removed, with more than zero persons.
 */
package renterio.regman.manager.filters.general;

import common.T;

import java.util.List;

import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.TeamType;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class PaymentToMuchFilter extends PostWrapperFilter<RegClubPostWrapper> {

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
		Receipt r = cmw.getTeamCosts();

		boolean allTeamTypesValid = true;
		for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
			boolean teamTypeValid = true;
			TeamType tt = tspw.getTeamType();
			if (tt != null) {
				List<LodgingAlternative> alts = tspw.getTeamType()
						.getRequiredLodgingAlternatives();
				if (alts.size() > 0) {
					// For example, with alternatives A and B, a team that has B booked for two
					// persons passes even though A is missing.
					teamTypeValid = false; // Assume not booked, until a required
											// lodging with persons is found
					for (LodgingAlternative alt : alts) {
						LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt,
								null, "!removed");
						if (lspw != null && lspw.getPersons() > 0) {
							teamTypeValid = true;
							break;
						}
					}
				}
			}
			if (!teamTypeValid) {
				allTeamTypesValid = false;
				break;
			}
		}

		// The comparison is strict, so paying exactly the amount does not match, and a
		// registration that lacks required lodging is left out however much it paid.
		return cmw.payed() > r.amount() && allTeamTypesValid;
	}

	@Override
	public String toString() {
		return T.T("Anmälningar som har betalat för mycket");
	}
}
