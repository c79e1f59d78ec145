/*
 * Logs the requester out: any session has its user, post and team-leader post ids zeroed and is
 * removed from the manager, then the request's session is cleared and status 0 returned.
 */
package modules.web.service;

import common.session.Session;
import common.session.SessionManager;

import java.util.Map;

import modules.web.core.WebRequest;

public class LogoutService implements Service {
	private WebRequest wr;

	public LogoutService(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		Session s = wr.getSession();
		if (s != null) {
			SessionManager.me().setUserId(s, 0);
			SessionManager.me().setPostId(s, 0);
			SessionManager.me().setTeamleaderPostId(s, 0);
			SessionManager.me().remove(s);
		}
		resp.setStatus(0, "OK");
		wr.clearSession();
	}

}
