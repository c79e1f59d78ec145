/*
 * Accepts club registrations whose contact email resolves to no user account, or to a user with
 * fewer than two logins.
 */
package renterio.regman.manager.filters.general;

import common.T;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class UserLoginLogFilter extends PostWrapperFilter<RegClubPostWrapper> {

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		User user = UserImpl.getUser(rcpw.getContactEmail());
		// An email with no user is accepted, the same as a user who has logged in fewer than two
		// times.
		if (user == null) {
			return true;
		} else {
			return user.getLoginCount() < 2;
		}
	}

	@Override
	public String toString() {
		return T.T("Kontaktpersoner som bara loggat in en gång");
	}
}
