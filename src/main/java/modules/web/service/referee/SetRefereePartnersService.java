/*
 * Replaces a local referee's partner list with the referee posts named by refereePartnerId_0, _1
 * and so on: listed partners are added and manifested as pending, and current ones not listed are
 * removed. It checks the login (status 3), the id (2) and edit rights (4) first; any exception
 * yields status 1.
 */
package modules.web.service.referee;

import common.Util;
import common.log.Logga;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.referee.LocalRefereePartnerPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class SetRefereePartnersService implements Service {

    private WebRequest wr;

    public SetRefereePartnersService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        if (!wr.getSessionGuard().isLoggedIn()) {
            resp.setStatus(3, "Not logged in");
            return;
        }

        String localRefereePostIdStr = params.get("localRefereePostId");
        if (!Util.isNumeric(localRefereePostIdStr)) {
            resp.setStatus(2, "Bad localRefereePostId");
            return;
        }
        int localRefereePostId = Util.toInt(localRefereePostIdStr);

        try {
            Post post = (Post) PostImpl.SQL.getEntity(localRefereePostId);
            LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(post);
            if (!wr.getSessionGuard().mayEdit(lrpw)) {
                resp.setStatus(4, "You may not register this referee");
                return;
            }

            // Snapshot of the current non-removed partners; each one sent again is taken out, and
            // the rest are removed at the end.
            Set<LocalRefereePartnerPostWrapper> partnersToRemove = new HashSet<LocalRefereePartnerPostWrapper>();
            for (LocalRefereePartnerPostWrapper lrppw : lrpw.getPartners().without("removed")) {
                partnersToRemove.add(lrppw);
            }

            // Scanning stops at the first missing or non-numeric index, so any indices after a gap
            // are ignored.
            for (int i = 0; Util.isNumeric(params.get("refereePartnerId_" + i)); i++) {
                int refereePartnerId = Integer.parseInt(params.get("refereePartnerId_" + i));
                LocalRefereePostWrapper partner = (LocalRefereePostWrapper) PostWrapper.byId(refereePartnerId);
                // A partner id that does not resolve to a valid local referee post throws, ending
                // in status 1. Partners handled at earlier indices in the same request stay added,
                // and the removal step is skipped.
                if (!partner.isValidType()) {
                    throw new RuntimeException("Kalle! Fixa så SetRefereePartnersService anropas med LRPW id:n!");
                }
                LocalRefereePartnerPostWrapper lrppw = lrpw.addPartner(partner);
                lrppw.setStatus(Revision.Status.PENDING);
                lrppw.manifest();
                // This works only when addPartner returns a wrapper equal to the one already
                // collected for an existing partner.
                partnersToRemove.remove(lrppw);
            }

            // Remove all partners that where not registered.
            for (LocalRefereePartnerPostWrapper lrppw : partnersToRemove) {
                lrppw.remove();
                lrppw.setStatus(Revision.Status.PENDING);
                lrppw.removeManifestation();
            }

            resp.setStatus(0, "OK");
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            e.printStackTrace();
            resp.setStatus(1, e.toString());
        }
    }

}
