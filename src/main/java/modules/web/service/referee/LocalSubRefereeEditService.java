/*
 * Updates the name, birth date and shirt size of an existing sub-referee and marks it pending. It
 * mirrors the add service but looks up the sub post directly. Status 2 covers a bad id, a blank
 * name or missing rights; status 1 covers exceptions.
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
import modules.regman.wrap.referee.LocalRefereeSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

import org.apache.commons.lang.StringUtils;

public class LocalSubRefereeEditService implements Service {

    private WebRequest wr;

    public LocalSubRefereeEditService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        String localRefereeSubPostIdStr = params.get("localRefereeSubPostId");
        if (!Util.isNumeric(localRefereeSubPostIdStr)) {
            resp.setStatus(2, "Bad localRefereeSubPostId: '" + localRefereeSubPostIdStr + "'");
            return;
        }
        String name = params.get(LocalRefereeSubFormImpl.LocalSubRefereeFields.Name.toString());
        String birthdate = params.get(LocalRefereeSubFormImpl.LocalSubRefereeFields.BirthDate.toString());
        // Every call overwrites all three fields, so an omitted ShirtSize resets it to Unknown and
        // an omitted BirthDate passes null to setBirthDate.
        Referee.RefereeShirtSizes shirtsize = Util.toEnum(params.get(LocalRefereeSubFormImpl.LocalSubRefereeFields.ShirtSize.toString()), Referee.RefereeShirtSizes.Unknown);
        // Validation happens before the try, so these rejections are not crash-logged.
        if (StringUtils.isBlank(name)) {
            resp.setStatus(2, "Name cannot be empty");
            return;
        }
        try {
            Post localRefSubPost = (Post) PostImpl.SQL.getEntity(new Integer(localRefereeSubPostIdStr));
            LocalRefereeSubPostWrapper lrspw = new LocalRefereeSubPostWrapper(localRefSubPost);
            // Permission is decided by the parent referee post returned by getParent, not by the
            // sub post itself.
            if (!wr.getSessionGuard().mayEdit(lrspw.getParent())) {
                resp.setStatus(2, "Not authorized");
                return;
            }
            lrspw.setName(name);
            lrspw.setBirthDate(birthdate);
            lrspw.setShirtSize(shirtsize);
            lrspw.setStatus(Revision.Status.PENDING);
            resp.setStatus(0, "OK");
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
