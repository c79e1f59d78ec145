/*
 * Wraps page content in site-wide header and footer templates chosen per request. getWrapper picks
 * the wrapper name, and getEmbedding renders "/wrappers/<wrapper>/<which>" with the request's
 * Velocity context and language. The header is then passed through the request's head modifier.
 */
package modules.web.core;

import java.io.StringWriter;

import modules.web.core.iface.Site;
import modules.web.core.util.WebTemplate;
import modules.web.tools.SecurityTool;

public class Embedder {

	private WebRequest wr;

	public Embedder(WebRequest wr) {
		this.wr = wr;
	}

	/**
	 * Priority order: mobile requests always get "mobile", then a "wrap" request parameter is
	 * used, then the site's wrapper, then "clean".
	 */
	private String getWrapper() {
		if (wr.isMobile()) {
			return "mobile";
		}

		String wrap = wr.getIds().getParameter("wrap");
		if (wrap != null) {
			return wrap;
		}
		
		Site site = wr.getSite();
		if (site != null) {
			return site.getWrapper();
		}
		return "clean";
	}

	public String getEmbedding(String which) throws Exception {
		String wrapper = getWrapper();
		// Only a site that returns a null wrapper reaches the empty-string branch.
		if (wrapper != null) {
			TemplateManager templateMgr = wr.getContext().getTemplateManager();
			WebTemplate template = templateMgr.getTemplate(wr, "/wrappers/" + wrapper + "/" + which,
					wr.getLanguage());
			StringWriter w = new StringWriter();
			template.evaluate(wr.getVelocityContext(), w);
			return w.toString();
		}
		return "";
	}

	public String getHeader() throws Exception {
		String header = getEmbedding("header");
		header = wr.getHead().modify(header);
		return header;
	}

	public String getFooter() throws Exception {
		return getEmbedding("footer");
	}

	/**
	 * When the security tool reports that a login test is due, the content is dropped and an empty
	 * string is returned.
	 */
	public String filterContent(String content) {
		if (getWrapper() != null) {
			SecurityTool st = new SecurityTool(wr);
			if (st.shouldTestLogin()) {
				return "";
			}
		}
		return content;
	}
}
