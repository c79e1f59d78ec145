/*
 * Shows a club's team costs as text with two decimals and sums them across rows with
 * SimpleDoubleColumnAggregate.
 */
package renterio.regman.manager.column;

import java.util.List;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import renterio.filter.MultiFilter;

public class CostsColumn extends Column<Column.SimpleDoubleColumnAggregate> {
	@Override
	public String getTitle() {
		return common.T.T("Kostnader");
	}

	@Override
	public String getFormat() {
		return "";
	}

	private double getCosts(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(rcpw);
			
		// The costs come from a ClubMoneyWrapper built over the registration's wrapper.
		double costs = cmw.getTeamCosts().amount();
		return costs;
	}

	@Override
	public Object getObject(Object object) {
		double costs = getCosts(object);
		// Costs of zero or less show an empty cell, and 150.0 shows "150.00"; the aggregate still
		// adds every value, non-positive ones included.
		if (costs > 0.)
			return String.format("%.2f", costs);
		return "";
	}
	
	@Override
	public SimpleDoubleColumnAggregate aggregate(Object object,
			SimpleDoubleColumnAggregate aggregate, boolean invertFilters,
			List<MultiFilter<?>> filters) {
		return SimpleDoubleColumnAggregate.aggregate(aggregate, getCosts(object), "", "");
	}

}
