/*
 * Sets the referee time sub-posts of one local referee post from the request parameters. The
 * request is checked in order: the session must be logged in, the post id must be numeric, and the
 * session must be allowed to edit the loaded post. Only then is the work passed to
 * RefereeServiceUtil.makeTimeSubPosts with the whole parameter map. Status codes tell the outcomes
 * apart: 0 OK, 1 exception, 2 bad id, 3 not logged in, 4 not allowed to edit.
 */
package modules.web.service.referee;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class SetRefereeTimesService implements Service {

    private WebRequest wr;

    public SetRefereeTimesService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        if (!wr.getSessionGuard().isLoggedIn()) {
            resp.setStatus(3, "Not logged in");
            return;
        }

        String localRefereePostIdStr = params.get("localRefereePostId");

        // A value that Util.isNumeric rejects ends with status 2 before any database lookup, so
        // the toInt conversion below only sees accepted input.
        if (!Util.isNumeric(localRefereePostIdStr)) {
            resp.setStatus(2, "Bad localRefereePostId");
            return;
        }
        int localRefereePostId = Util.toInt(localRefereePostIdStr);


        try {
            // Validate access
            Post post = (Post) PostImpl.SQL.getEntity(localRefereePostId);
            LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(post);
            if (!wr.getSessionGuard().mayEdit(lrpw)) {
                resp.setStatus(4, "You are not the referee!");
                return;
            }

            RefereeServiceUtil.makeTimeSubPosts(this.wr, params, lrpw);
            resp.setStatus(0, "OK");
        } catch (Exception e) {
            // Any failure while loading, checking or writing is logged as a crash with the request
            // attached, and is returned as status 1 carrying the exception text.
            Logga.Crash(new WebException(e, wr));
            e.printStackTrace();
            resp.setStatus(1, e.toString());
        }
    }

}
