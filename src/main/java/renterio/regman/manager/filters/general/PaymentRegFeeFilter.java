/*
 * Accepts teams by whether their own form's fee is paid: the team's receipt is grouped by form,
 * and the group for the team's form compares its paid total with its amount.
 */
package renterio.regman.manager.filters.general;

import common.T;

import modules.regman.iface.Form;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class PaymentRegFeeFilter extends PostWrapperTeamFilter {

	private boolean hasPayed;

	public PaymentRegFeeFilter(boolean hasPayed) {
		this.hasPayed = hasPayed;
	}

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		Receipt r = tspw.getMoneyWrapper().getReceipt();
		FormattedReceipt fr = new FormattedReceipt(r);
		// Grouping by form and then taking the child for this team's form limits the check to that
		// form's costs.
		fr.groupBy(Form.class);
		fr = fr.getChild(tspw.getForm());

		if (hasPayed) {
			// A team without a receipt counts as paid and is rejected by the unpaid side, so the
			// two flag values never both accept one team.
			return r == null || fr.getReceipt().payed() >= fr.getReceipt().amount();

		} else {
			return r != null && fr.getReceipt().payed() < fr.getReceipt().amount();
		}
	}

	@Override
	public String toString() {
		if (hasPayed) {
			return T.T("Lag som betalat anm. avgift");
		} else {
			return T.T("Lag som inte betalat anm. avgift");
		}
	}
}
