/*
 * Passes a logged-in session on to another domain. After checking the target domain, it redirects
 * the browser to that domain's LoginService with the current session id as the key. Answers are
 * JSON, with status 2 for a bad or missing domain and 1 when not logged in.
 */
package modules.web.service;

import common.session.Session;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.ExternalDomain;
import modules.web.core.WebRequest;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

public class SingleSignOnService implements Service {

	public static boolean isDomainValid(String domain) {

		// Because of the leading dot only subdomains match, so the bare base domain itself falls
		// through to the lookups below.
		boolean internal = domain.endsWith("." + Cup.Environment.getCurrent().baseDomain()) || domain.endsWith("." + Cup.Environment.getCurrent().websiteDomain());

		if (!internal) {

			WebSite ws = WebSiteImpl.getByDomain(domain);
			if (ws == null) {

				// A domain outside the platform passes only if it is registered as a website or as
				// an external domain.
				return ExternalDomain.exists(domain);
			} else {

				return true;
			}
		}
		return true;
	}

	private WebRequest wr;

	public SingleSignOnService(WebRequest wr) {

		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		String domain = params.get("domain");

		resp.format = ServiceResponse.OutputFormat.JSON;

		if (domain == null || !isDomainValid(domain)) {

			resp.setStatus(2, "Invalid domain");
			return;
		}

		if (wr.getSessionGuard().isLoggedIn()) {
			
			Session s = wr.getSession();
			
			String sessionId = s.getId();
			
			try {
				Map<String, String> sendParams = new HashMap<String, String>();
				
				// Only the literal "true" forwards the jsonp flag and the callback to the
				// redirect.
				if("true".equals(params.get("jsonp"))) {
					
					sendParams.put("jsonp", "true");
					sendParams.put("callback", params.get("callback"));
				}
				
				wr.sendRedirect(wr.getScheme() + "://" + domain + "/service/LoginService?key=" + sessionId, sendParams);
				
			} catch (IOException e) {
				e.printStackTrace();
			}

			resp.setStatus(0, "OK");
		} else {

			resp.setStatus(1, "Not logged in");
		}
	}

}
