/*
 * Sets or clears the hidden flag of a page's content in the request's language, after checking
 * webEditor on the page's website. A language without content is skipped and still reports status
 * 0.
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
import modules.web.website.iface.Page;
import modules.web.website.iface.PageContent;
import modules.web.website.impl.PageImpl;

public class HidePageContentService implements Service {

    private WebRequest wr;

    public HidePageContentService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {
            int pageId = Util.toInt(params.get("pageId"));
            Page page = (Page) PageImpl.SQL.getEntity(pageId);
            if (!page.getWebSite().getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
                resp.setStatus(1, "You are not 'webEditor'");
                return;
            }
            // The hidden parameter is converted with Util.toBoolean only after the permission
            // check has passed.
            boolean hidden = Util.toBoolean(params.get("hidden"));

            // False is passed here and the result may be null, which the check below handles.
            PageContent pc = page.getContent(wr.getLanguage(), false);
            if (pc != null) {
                pc.setHidden(hidden);
            }

            resp.setStatus(0, "OK");
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
