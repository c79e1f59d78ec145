/*
 * Edits an existing local referee post. It validates the id, requires a login and edit rights,
 * updates lodging, email and the form fields from the request, and marks the post pending. Status
 * 2 means a bad id, 3 not logged in, 4 not allowed, 1 an exception and 0 done.
 */
package modules.web.service.referee;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.service.ServiceUtil;

public class EditLocalRefereeService implements Service {
    private WebRequest wr;

    public EditLocalRefereeService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        try {
            String localRefereePostIdStr = params.get("localRefereePostId");
            // The id is validated before the login check, so a malformed id gets status 2 even for
            // anonymous callers.
            if (!Util.isNumeric(localRefereePostIdStr)) {
                resp.setStatus(2, "Bad localRefereePostId: '" + localRefereePostIdStr + "'");
                return;
            }

            if (!wr.getSessionGuard().isLoggedIn()) {
                resp.setStatus(3, "Not logged in");
                return;
            }

            int localRefereePostId = new Integer(localRefereePostIdStr);
            Post post = (Post) PostImpl.SQL.getEntity(localRefereePostId);
            LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(post);
            if (!wr.getSessionGuard().mayEdit(lrpw)) {
                resp.setStatus(4, "You are not authorized to edit this referee");
                return;
            }
            // Lodging changes only when a numeric lodgingAlternativeId is sent; without one, the
            // current lodging stays as it is.
            if (Util.isNumeric(params.get("lodgingAlternativeId"))) {
                int lodgingAlternativeId = new Integer(params.get("lodgingAlternativeId"));
                LodgingAlternative alt = (LodgingAlternative) LodgingAlternativeImpl.SQL.getEntity(lodgingAlternativeId);
                if (alt != null) {
                    lrpw.setLodgingAlternative(alt);
                }
                lrpw.setHasOwnAccommodation(alt == null && lodgingAlternativeId > -1);
            }
            // Email changes only if normalizeEmail returns non-null for the Email parameter.
            String newEmail = Util.normalizeEmail(params.get("Email"));
            if (newEmail != null) {
                lrpw.changeEmail(newEmail);
            }
            String birthDate = params.get("BirthDate");
            // A value like "YYYYMMDD-NNNN" is split at the dash: the first part is written back as
            // BirthDate and the second as PersonNrSuffix, so the params map must be mutable.
            if (birthDate != null && birthDate.contains("-")) { // Personnummer!
                String[] parts = birthDate.split("-");
                params.put("BirthDate", parts[0]);
                params.put("PersonNrSuffix", parts[1]);
            }
            // Runs after the BirthDate split, so the field copy sees the rewritten BirthDate and
            // PersonNrSuffix values.
            ServiceUtil.setValues(lrpw, params, LocalRefereeForm.LocalRefereeFields.values(), true);
            lrpw.setStatus(Revision.Status.PENDING);
            resp.setStatus(0, "OK");

        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
