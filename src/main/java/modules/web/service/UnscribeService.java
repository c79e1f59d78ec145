/*
 * Forwards each call unchanged to an UnsubscribeService built on the same request, so both service
 * names behave identically.
 */
package modules.web.service;

import java.util.Map;

import modules.web.core.WebRequest;

public class UnscribeService implements Service {

	private WebRequest wr;

	public UnscribeService(WebRequest wr) {

		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		new UnsubscribeService(wr).service(resp, params);
	}

}
