/*
 * Adds a named sub-referee under an existing local referee post, sets its birth date and shirt
 * size, marks it pending and returns its post id as localRefereeSubPostId. Input errors and
 * missing edit rights both answer status 2; exceptions answer 1.
 */
package modules.web.service.referee;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.referee.iface.Referee;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.referee.LocalRefereeSubFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

import org.apache.commons.lang.StringUtils;

public class LocalSubRefereeAddService implements Service {

    private WebRequest wr;

    public LocalSubRefereeAddService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        String localRefereePostIdStr = params.get("localRefereePostId");
        if (!Util.isNumeric(localRefereePostIdStr)) {
            resp.setStatus(2, "Bad localRefereePostId: '" + localRefereePostIdStr + "'");
            return;
        }
        // Name, BirthDate and ShirtSize are read by the sub-referee form's field names, so request
        // keys must match those enum constants.
        String name = params.get(LocalRefereeSubFormImpl.LocalSubRefereeFields.Name.toString());
        String birthdate = params.get(LocalRefereeSubFormImpl.LocalSubRefereeFields.BirthDate.toString());
        // An absent or unrecognised shirt size falls back to Unknown rather than rejecting the
        // request.
        Referee.RefereeShirtSizes shirtsize = Util.toEnum(params.get(LocalRefereeSubFormImpl.LocalSubRefereeFields.ShirtSize.toString()), Referee.RefereeShirtSizes.Unknown);
        // A null, empty or whitespace-only name is rejected before any lookup; birth date is not
        // checked at all.
        if (StringUtils.isBlank(name)) {
            resp.setStatus(2, "Name cannot be empty");
            return;
        }
        try {
            Post localRefPost = (Post) PostImpl.SQL.getEntity(new Integer(localRefereePostIdStr));
            LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(localRefPost);
            // Rights are checked on the parent referee post, so anyone who may edit that referee
            // may add sub-referees to it.
            if (!wr.getSessionGuard().mayEdit(lrpw)) {
                resp.setStatus(2, "Not authorized");
                return;
            }
            LocalRefereeSubPostWrapper lrspw = lrpw.addSubReferee(name);
            lrspw.setBirthDate(birthdate);
            lrspw.setShirtSize(shirtsize);
            lrspw.setStatus(Revision.Status.PENDING);
            resp.root.setAttribute("localRefereeSubPostId", lrspw.getPost().getId());
            resp.setStatus(0, "OK");
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
