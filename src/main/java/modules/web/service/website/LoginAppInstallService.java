/*
 * Logs a website visitor in through a Facebook access token. The token is resolved to the Facebook
 * profile, and an app install is constructed with a key built from the Facebook id. The app user
 * for that id is found or created and given the token and uid, the name is cached, and a session
 * linking install and user is added. On success only the JSON format is set, with no status.
 */
package modules.web.service.website;

import common.log.Logga;

import java.util.Map;

import modules.web.WebException;
import modules.web.app.AppUserSessions;
import modules.web.app.iface.AppInstall;
import modules.web.app.iface.AppUser;
import modules.web.app.impl.AppInstallImpl;
import modules.web.app.impl.AppUserImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.app.AppResource;
import modules.web.core.rest.app.FacebookNameCache;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class LoginAppInstallService implements Service {

    private WebRequest wr;

    public LoginAppInstallService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        resp.format = ServiceResponse.OutputFormat.JSON;

        try {

            String accessToken = params.get("accessToken");
            // A failing token lookup throws here, before any install, user or session is touched.
            AppResource.FacebookMeResponse me = AppResource.getFacebookMe(accessToken);

            // The key is "website_" plus the Facebook id, so id 123 gives "website_123", and the
            // same account always yields the same key.
            String uuid = "website_" + me.id;

            AppInstall ai = AppInstallImpl.construct(uuid);
            ai.setAppPackageName("website");

            AppUser user = AppUserImpl.getOrMakeFromFacebookUid(me.id);
            user.setFacebookAccessTokenShort(accessToken);
            user.setFacebookUid(me.id);

            FacebookNameCache.save(me.id, me.name);

            AppUserSessions.addSession(ai, user);

        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }

    }

}
