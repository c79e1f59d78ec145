/*
 * Answers Jersey's @Context injection requests by type. getInjectable returns an Injectable only
 * for WebRequest, Cup and Edition, and null for every other type, so this provider supplies
 * nothing for those. Each Injectable looks up the request on every getValue call through
 * getWebRequest, so Cup and Edition always come from the WebRequest found at that moment.
 */
package modules.web.core.rest.providers;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.core.WebRequest;

/**
 * Lets resources take the request's WebRequest, Cup and Edition with @Context. The WebRequest is
 * the one WebButler puts on the servlet request as the "WebRequest" attribute.
 */
@Provider
public class WebRequestInjectableProvider implements InjectableProvider<Context, Type> {

	@Context
	private HttpServletRequest req;

	@Override
	public ComponentScope getScope() {
		return ComponentScope.PerRequest;
	}

	@Override
	public Injectable<?> getInjectable(ComponentContext ic, Context a, Type t) {
		if (t == WebRequest.class)
			return new Injectable<WebRequest>() {
				@Override
				public WebRequest getValue() {
					return getWebRequest();
				}
			};
		if (t == Cup.class)
			return new Injectable<Cup>() {
				@Override
				public Cup getValue() {
					WebRequest wr = getWebRequest();
					// Cup and Edition come back as null when no WebRequest can be found, instead
					// of failing on the missing request.
					return wr == null ? null : wr.getCup();
				}
			};
		if (t == Edition.class)
			return new Injectable<Edition>() {
				@Override
				public Edition getValue() {
					WebRequest wr = getWebRequest();
					return wr == null ? null : wr.getEdition();
				}
			};
		return null;
	}

	private WebRequest getWebRequest() {
		// The servlet attribute takes precedence, and WebRequest.getCurrent() is used only when
		// the attribute is absent.
		WebRequest wr = (WebRequest) req.getAttribute("WebRequest");
		return wr != null ? wr : WebRequest.getCurrent();
	}
}
