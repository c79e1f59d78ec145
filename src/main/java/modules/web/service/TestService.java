/*
 * Answers every call with status 0 and "OK", ignoring its parameters and the stored request.
 */
package modules.web.service;

import java.util.Map;

import modules.web.core.WebRequest;

public class TestService implements Service {

	private WebRequest wr;

	public TestService(WebRequest wr) {

		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		resp.setStatus(0, "OK");
	}

}
