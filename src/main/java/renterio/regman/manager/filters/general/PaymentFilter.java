/*
 * Sorts club registrations into fully paid and still owing by comparing their payment total with
 * the amount of the team-cost receipt. The fully paid side also requires each team that is not
 * removed and whose team type lists required lodging alternatives to have at least one such
 * lodging, not removed, with persons on it. The constructor flag picks the side, and the sides do
 * not cover everything: a registration that has paid enough but lacks required lodging matches
 * neither.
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

public class PaymentFilter extends PostWrapperFilter<RegClubPostWrapper> {

	/**
	 * True selects fully paid registrations, false those with an amount left to pay.
	 */
	private boolean hasPayed;

	public PaymentFilter(boolean hasPayed) {
		this.hasPayed = hasPayed;
	}

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
		Receipt r = cmw.getTeamCosts();

		// The loop stops at the first team that fails its lodging requirement; teams without a
		// team type, and types with no required alternatives, pass.
		boolean allTeamTypesValid = true;
		for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
			boolean teamTypeValid = true;
			TeamType tt = tspw.getTeamType();
			if (tt != null) {
				List<LodgingAlternative> alts = tspw.getTeamType()
						.getRequiredLodgingAlternatives();
				if (alts.size() > 0) {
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

		if (hasPayed) {
			return cmw.payed() >= r.amount() && allTeamTypesValid;

		} else {
			// The lodging check is not used here, so only the money decides.
			return cmw.payed() < r.amount();
		}
	}

	@Override
	public String toString() {
		if (hasPayed) {
			return T.T("Anmälningar som betalat allt");
		} else {
			return T.T("Anmälningar som har något kvar att betala");
		}
	}

}
