/*
 * Resets a user's password from a temporary code, without a login. The code must exist, be
 * unexpired and unused, and belong to a user who is not at god level, and the password must be at
 * least four characters. The password is then set, the code marked used, and the new password
 * tested against the user's email. Any failure becomes a 400 carrying the message.
 */
package modules.web.service;

import com.google.gson.Gson;

import common.TemporaryCodes;
import common.privileges.HierarchyGuard;

import java.io.InputStreamReader;
import java.util.Map;

import modules.common.iface.User;
import modules.cup.usercup.UserCupManager;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class ChangePasswordFromCodeService implements Service {

	public static class ChangePasswordRequest {
		
		String code;
		String newPassword;
		
	}
	
	private WebRequest wr;

	public ChangePasswordFromCodeService(WebRequest wr) {
		this.wr = wr;
	}
	
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		
		resp.format = ServiceResponse.OutputFormat.JSON;
		
		try {
		
			ChangePasswordRequest req = new Gson().fromJson(new InputStreamReader(wr.getRequest().getInputStream()), ChangePasswordRequest.class);
			
			if (req == null) {
				throw new RuntimeException("Request is empty");
			}
			
			TemporaryCodes.TemporaryCode code = TemporaryCodes.getTemporaryCode(req.code);
			
			if (code == null) {
				throw new RuntimeException("Invalid code. Maybe it has expired.");
			}
			
			if (code.hasExpired()) {
				throw new RuntimeException("Code has expired!");
			}
			
			if (code.hasBeenUsed()) {
				throw new RuntimeException("Code has already been used!");
			}
			
			User user = code.getUser();
			
			if (user == null) {
				throw new RuntimeException("A system error occurred (CPFCS2). Please contact support@helpdesk.example");
			}
			
			if (HierarchyGuard.isGod(user)) {
				throw new RuntimeException("May not change password on user");
			}
			
			// isBlank rejects null, empty and all-whitespace values; otherwise length counts every
			// character as given, so "abcd" passes and "abc" fails.
			if (StringUtils.isBlank(req.newPassword) || req.newPassword.length() < 4) {
				throw new RuntimeException("Password needs to be at least 4 characters long");
			}
			
			UserCupManager.me().setUserPassword(user, req.newPassword);
			
			// Marked only after the password is set, so a failure while setting leaves the code
			// reusable. The test below runs after marking, so its failure still uses the code up.
			code.markAsUsed();
			
			if (UserCupManager.me().testPassword(user.getEmail(), req.newPassword) == false) {
				throw new RuntimeException("A system error occurred (CPFCS1). Please contact support@helpdesk.example");
			}
		
		} catch (Exception e) {
			resp.setResponseCode(400);
			// Only the message survives; the cause and its trace are dropped.
			throw new RuntimeException(e.getMessage());
		}
		
	}

}
