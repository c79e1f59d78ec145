/*
 * Marks one sub-referee as removed and the change as pending, after checking that the session may
 * edit the parent referee post.
 */
package modules.web.service.referee;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.referee.LocalRefereeSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class LocalSubRefereeRemoveService implements Service {

    private WebRequest wr;

    public LocalSubRefereeRemoveService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        String localRefereeSubPostIdStr = params.get("localRefereeSubPostId");
        // A missing or non-numeric id is rejected with status 2 before any database lookup.
        if (!Util.isNumeric(localRefereeSubPostIdStr)) {
            resp.setStatus(2, "Bad localRefereeSubPostId: '" + localRefereeSubPostIdStr + "'");
            return;
        }
        try {
            Post localRefSubPost = (Post) PostImpl.SQL.getEntity(new Integer(localRefereeSubPostIdStr));
            LocalRefereeSubPostWrapper lrspw = new LocalRefereeSubPostWrapper(localRefSubPost);
            // Same rule as editing: rights come from the parent referee post, so status 2 here
            // means either a bad id or a refusal.
            if (!wr.getSessionGuard().mayEdit(lrspw.getParent())) {
                resp.setStatus(2, "Not authorized");
                return;
            }
            // Removal goes through setRemoved rather than deleting the post, and is then marked
            // pending like any other edit.
            lrspw.setRemoved();
            lrspw.setStatus(Revision.Status.PENDING);
            resp.setStatus(0, "OK");

        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
