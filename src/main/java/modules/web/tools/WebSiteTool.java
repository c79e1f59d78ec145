/*
 * Finds the web site belonging to a cup by delegating to WebSiteImpl for templates. The request it
 * is built with is stored but not consulted.
 */
package modules.web.tools;

import modules.cup.iface.Cup;
import modules.web.core.WebRequest;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

public class WebSiteTool {
	private WebRequest wr;

	public WebSiteTool(WebRequest web2Request) {
		this.wr = web2Request;
	}

	public WebSite byCup(Cup cup) {
		return WebSiteImpl.byCup(cup);
	}
}
