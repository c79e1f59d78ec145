/*
 * Accepts local referees whose chosen referee role matches the role given at construction.
 */
package renterio.regman.manager.filters.referee;

import common.T;

import modules.regman.iface.LocalRefereeForm;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Only shows referees who have applied for a certain role
 */
public class RefereeRoleFilter extends PostWrapperFilter<LocalRefereePostWrapper> {

	private LocalRefereeForm.RefereeRole role;

	public RefereeRoleFilter(LocalRefereeForm.RefereeRole role) {
		this.role = role;
	}

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {

		LocalRefereeForm.RefereeRole r = lrpw.getRefereeRole();
		// A referee with no role is rejected; otherwise the referee's own role decides through
		// matches, which is called with the configured role as its argument.
		if (r != null) {
			return r.matches(role);
		} else {
			return false;
		}

	}

	@Override
	public String toString() {
		return T.T("Domare som har roll 'X'", role.human());
	}

}
