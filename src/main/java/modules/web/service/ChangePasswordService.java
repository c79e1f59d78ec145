/*
 * Changes the logged-in user's password from the parameters oldPassword, password and password2,
 * reporting through status codes: 3 not logged in, 1 god-level user or error, 5 wrong old
 * password, 6 mismatch, 0 success. Every check runs before any write.
 */
package modules.web.service;

import common.log.Logga;
import common.privileges.HierarchyGuard;

import java.util.Map;

import modules.cup.usercup.UserCupManager;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class ChangePasswordService implements Service {

	private WebRequest wr;
	
	public ChangePasswordService(WebRequest wr) {
		super();
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		if (wr.getUser() == null) {
			resp.setStatus(3, "Not logged in");
			return;
		}
		
		String oldPassword = params.get("oldPassword");
		String newPassword = params.get("password");
		String newPassword2 = params.get("password2");
		
		try {
			
			if (wr.getUser() == null) {
				resp.setStatus(3, "Not logged in");
				return;
			}
		
			if (HierarchyGuard.isGod(wr.getUser())) {
				resp.setStatus(1, "May not change password on user");
				return;
			}

			if (!UserCupManager.me().testPassword(wr.getUser().getEmail(), oldPassword)) {
				resp.setStatus(5, "Password not correct.");
				return;
			}

			// A missing password parameter throws a NullPointerException here, which the catch
			// logs and reports as status 1 with the exception text.
			if (!newPassword.equals(newPassword2)) {
				resp.setStatus(6, "New passwords do not match.");
				return;
			}

			UserCupManager.me().setUserPassword(wr.getUser(), newPassword2);
			// If setting the password throws, this step is skipped and status 1 is reported.
			UserCupManager.me().setUserHasReceivedPassword(wr.getUser());
			resp.setStatus(0, "OK");

		} catch (Exception e) {
			
			Logga.Crash(new WebException(e, wr));
			
			resp.setStatus(1, e.toString());
			
		}
	}

}
