/*
 * Resolves the app token sent with a web request, read from a request header or, when that is
 * blank, from a request parameter of the same name. It then maps the token to an app install,
 * constructing one when the token has none yet.
 */
package modules.web.core.rest.app;

import common.Syncer;

import modules.web.app.iface.AppInstall;
import modules.web.app.impl.AppInstallImpl;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class AppResourceUtil {
	public static final String TOKEN_HEADER = "X-CupManager-AppToken";

	public static String getUuid(WebRequest wr) {
		String token = wr.getRequest().getHeader(TOKEN_HEADER);
		if (StringUtils.isBlank(token)) {
			token = wr.getParam(TOKEN_HEADER);
		}
		return token;
	}

	private static Syncer<String> syncer = Syncer.forStrings();

	public static AppInstall getAppInstall(WebRequest wr) {
		String token = getUuid(wr);
		if (!StringUtils.isBlank(token)) {
			// Lock per token so that concurrent requests don't create the same install twice
			synchronized (syncer.get(token)) {
				AppInstall ai = AppInstallImpl.byUUID(token);
				if (ai == null)
					ai = AppInstallImpl.construct(token);
				return ai;
			}
		}
		// A missing or blank token yields null, and nothing is looked up or created.
		return null;
	}
}
