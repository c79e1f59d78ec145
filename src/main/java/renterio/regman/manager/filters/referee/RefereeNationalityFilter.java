/*
 * Accepts local referees who are from, or not from, the nation given at construction, depending on
 * the state flag.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.common.iface.Nation;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Filters by nationality
 */
public class RefereeNationalityFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private boolean state;
	private Nation nation;

	public RefereeNationalityFilter(boolean state, Nation nation) {
		this.state = state;
		this.nation = nation;
	}

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		Nation refnation = lrpw.getNation();
		if (state) {
			// equals is called on the configured nation, so a referee with a null nation simply
			// fails to match: it is kept when state is false and dropped when state is true.
			return nation.equals(refnation);
		} else {
			return !nation.equals(refnation);
		}
	}

	@Override
	public String toString() {
		return state ? T.T("Domare som kommer från X", nation.getName().get("name")) : T.T("Domare som inte kommer från X", nation.getName().get("name"));
	}
}
