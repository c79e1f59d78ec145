/*
 * Creates a pending local referee post on the form chosen by formId, optionally tied to a lodging
 * alternative, and returns the new post id as the localRefereePostId attribute of the response
 * root. Status 3 means no logged-in user, 2 a non-numeric formId, 1 any exception and 0 success.
 */
package modules.web.service.referee;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.forms.FormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class CreateRefereeRegistrationService implements Service {

    private WebRequest wr;

    public CreateRefereeRegistrationService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        // The login check runs before the try, so a missing user never reaches the crash log.
        if (wr.getUser() == null) {
            resp.setStatus(3, "Not logged in");
            return;
        }
        try {
            boolean isRegmanAdmin = wr.getCup().hasResource(wr.getUser(), Cup.Resources.regman);
            User user = wr.getUser();
            if (isRegmanAdmin && Util.isNumeric(params.get("userId"))) {
                user = (User) UserImpl.SQL.getEntity(Util.toInt(params.get("userId")));
            }
            String formIdStr = params.get("formId");
            if (!Util.isNumeric(formIdStr)) {
                resp.setStatus(2, "Bad formId: '" + formIdStr + "'");
                return;
            }
            int formId = new Integer(formIdStr);
            LocalRefereeForm form = (LocalRefereeForm) FormImpl.SQL.getEntity(formId);
            // Unlike formId, this value is not pre-checked: a missing or non-numeric
            // lodgingAlternativeId throws NumberFormatException and ends as status 1.
            int lodgingAlternativeId = new Integer(params.get("lodgingAlternativeId"));
            LodgingAlternative alt = (LodgingAlternative) LodgingAlternativeImpl.SQL.getEntity(lodgingAlternativeId);
            LocalRefereePostWrapper refPost = form.createPost();
            refPost.setIsFirstTime("true".equals(params.get("firstTime")));
            if (alt != null) {
                refPost.setLodgingAlternative(alt);
            }
            // Own accommodation is set only when no alternative entity was found for a
            // non-negative id. For example, id 0 with no matching row gives true, while -1 gives
            // false.
            refPost.setHasOwnAccommodation(alt == null && lodgingAlternativeId > -1);
            refPost.setStatus(Revision.Status.PENDING);
            resp.setStatus(0, "OK");
            resp.root.setAttribute("localRefereePostId", refPost.getPost().getId());

        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
