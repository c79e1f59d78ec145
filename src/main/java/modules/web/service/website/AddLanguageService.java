/*
 * Lets a web admin add a language to the cup behind the current website. The languageId parameter
 * is parsed and loaded first. Then the caller's webAdmin resource on that cup is checked, and only
 * after that is the language added. Status 0 means success; status 1 means refused or failed.
 */
package modules.web.service.website;

import common.log.Logga;

import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class AddLanguageService implements Service {

    private WebRequest wr;

    public AddLanguageService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        try {
            // A missing or non-numeric languageId throws here and is reported by the catch block,
            // with the exception text as the status message.
            int languageId = Integer.parseInt(params.get("languageId"));
            Language lang = (Language) LanguageImpl.SQL.getEntity(languageId);

            // The or-condition short-circuits, so requests not made on a website are refused
            // before getWebSite() is used.
            if (!wr.isOnWebSite() || !wr.getWebSite().getCup().hasResource(wr.getUser(), Cup.Resources.webAdmin)) {
                resp.setStatus(1, "Error");
                return;
            }

            wr.getWebSite().getCup().addLanguage(lang);

            resp.setStatus(0, "OK");
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
