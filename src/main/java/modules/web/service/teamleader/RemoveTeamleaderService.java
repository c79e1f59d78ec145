/*
 * Marks one team leader sub-post as removed, after checking that the session may edit the team
 * that owns it. Status 2 covers a non-numeric id or a lack of edit rights, status 1 any failure
 * during lookup or update, and status 0 success.
 */
package modules.web.service.teamleader;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class RemoveTeamleaderService implements Service {

    private WebRequest wr;

    public RemoveTeamleaderService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        String teamTeamleaderPostIdStr = params.get("teamTeamleaderPostId");

        if (!Util.isNumeric(teamTeamleaderPostIdStr)) {
            resp.setStatus(2, "Bad teamTeamleaderPostId: '" + teamTeamleaderPostIdStr + "'");
            return;
        }
        int teamTeamleaderPostId = new Integer(teamTeamleaderPostIdStr);


        try {

            // If the id names another kind of post, the cast throws ClassCastException, which is
            // caught and reported as status 1.
            TeamTeamleaderSubPostWrapper ttspw = (TeamTeamleaderSubPostWrapper) PostWrapper.byId(teamTeamleaderPostId);

            // Edit rights are checked on the owning team, since a leader sub-post is administered
            // through its team.
            if (!wr.getSessionGuard().mayEdit(ttspw.getParent())) {
                resp.setStatus(2, "Not authorized");
                return;
            }

            ttspw.setRemoved();

            resp.setStatus(0, "OK");


        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
