/*
 * Deletes a news item by id when the user holds webEditor in the request's cup. Any Throwable,
 * including the authorization refusal, is logged and answered with status 1.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.NewsItem;
import modules.web.website.impl.NewsItemImpl;

public class RemoveNewsItemService implements Service {
	private WebRequest wr;

	public RemoveNewsItemService(WebRequest wr) {
		this.wr = wr;
	}

	@Override public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			int newsItemId = Util.toInt(params.get("newsItemId"));
			NewsItem item = (NewsItem)NewsItemImpl.SQL.getEntity(newsItemId);

			// The item is loaded before this check, so a bad id fails first with its own error.
			if (!wr.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor))
				throw new RuntimeException("Not authorized");

			item.remove();
			resp.setStatus(0, "OK");
		} catch (Throwable e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}
}
