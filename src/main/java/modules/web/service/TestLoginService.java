/*
 * Logs the caller in without credentials: it creates a session if needed, stores user id 0 and a
 * fixed post id in it, and ignores the parameters.
 */
package modules.web.service;

import common.session.Session;
import common.session.SessionManager;

import java.util.Map;

import modules.web.core.WebRequest;

public class TestLoginService implements Service {

	private WebRequest wr;

	public TestLoginService(WebRequest wr) {

		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		int id = 3862854;
		Session s = wr.getSession(true);
		SessionManager.me().setUserId(s, 0);
		SessionManager.me().setPostId(s, id);

		resp.setStatus(0, "OK");
	}

}
