/*
 * Handles password-reset requests for a username. Status 1 means an empty or unknown name or a god
 * user, 0 means success, and 2 means a runtime error occurred. Method email sends a reset mail;
 * method test reports whether the user has an email address.
 */
package modules.web.service;

import common.log.Logga;
import common.name.Format;
import common.privileges.HierarchyGuard;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import modules.common.iface.User;
import modules.common.impl.ResetPassword;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class ResetPasswordService implements Service {
	private WebRequest wr;

	public ResetPasswordService(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		String username = params.get("username");

		// A name of only spaces passes this check, trims to empty, and then falls to the No such
		// user branch below.
		if (StringUtils.isEmpty(username)) {
			resp.root.setAttribute("status", 1);
			resp.root.setContent("No such user");
			return;

		} else {
			username = username.trim();
		}

		String method = params.get("method");
		User user = UserImpl.getUser(username);
		if (HierarchyGuard.isGod(user)) {
			resp.root.setAttribute("status", 1);
			resp.root.setContent("May not change password on user");
			return;
		}

		if (user != null && !"".equals(username)) {
			try {
				Cup cup = wr.getCup();
				// The cup's formats take the request language before the email branch runs.
				Format format = cup.getFormats();
				format.setLang(wr.getLanguage());

				if ("email".equals(method)) {
					try {
						ResetPassword.sendResetPasswordMail(user, wr);
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}

				if ("test".equals(method)) {
					String email = user.getEmail();
					// has-email is 1 only for a non-null, non-empty address.
					resp.root.setAttribute("has-email",
							email != null && email.length() > 0 ? 1 : 0);
				}

				resp.root.setAttribute("status", 0);
			} catch (RuntimeException e) {
				Logga.Crash(new WebException(e, wr));
				resp.root.setAttribute("status", 2);
				resp.root.setContent("Unknown error: " + e.getMessage());
			}
		} else {
			resp.root.setAttribute("status", 1);
			resp.root.setContent("No such user");
		}
	}
}
