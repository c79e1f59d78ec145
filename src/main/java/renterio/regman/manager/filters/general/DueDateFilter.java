/*
 * Accepts a club registration when its registration-fee due date or its other-fee due date lies
 * before the current moment, so either overdue date is enough.
 */
package renterio.regman.manager.filters.general;

import common.T;
import common.Util;

import java.util.Date;

import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class DueDateFilter extends PostWrapperFilter<RegClubPostWrapper> {

    private static final long serialVersionUID = -3625281770004975984L;

    @Override
    public boolean accept(RegClubPostWrapper rcpw) {
    	// Captured once so both comparisons share one instant; a date coalesced to this same now
    	// never counts as passed, since now.before(now) is false.
    	Date now = new Date();
    	Date one = Util.coalesce(rcpw.getRegistrationFeeDueDate(), now);
    	Date two = Util.coalesce(rcpw.getOtherFeeDueDate(), now);
    	return one.before(now) || two.before(now);
    }
    
	@Override
	public String toString() {
		return T.T("Anmälningar som passerat förfallodatum");
	}
}
