/*
 * Shows how much a club still has to pay: team cost amount minus the amount paid, computed from a
 * new ClubMoneyWrapper for each post. getObject turns that figure into text, while aggregate adds
 * the raw figure to a running double total.
 */
package renterio.regman.manager.column;

import common.T;

import java.util.List;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import renterio.filter.MultiFilter;

public class RestCostColumn extends Column<Column.SimpleDoubleColumnAggregate> {

	@Override
	public String getTitle() {
		return T.T("Kvar att betala");
	}
	
	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(Object object) {
		
		double costs = getCosts(object);

		// A balance of exactly zero leaves the cell empty. Overpayment gives a negative value:
		// cost 500 and paid 600 shows "-100.00", with the default locale's decimal separator.
		if (costs != 0) {
			return String.format("%.2f", costs);
		}
		
		return "";
		
	}

	private double getCosts(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper) ((Post) object).wrap();
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
		double costs = cmw.getTeamCosts().amount() - cmw.payed();
		return costs;
	}

	@Override
	public SimpleDoubleColumnAggregate aggregate(
			Object object, SimpleDoubleColumnAggregate aggregate,
			boolean invertFilters, List<MultiFilter<?>> filters) {
		// The inversion flag and the filters are ignored, so every post passed in adds its
		// balance, including zeros and negatives.
		return SimpleDoubleColumnAggregate.aggregate(aggregate, getCosts(object), "", "");
	}
	
}
