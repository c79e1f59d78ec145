/*
 * Creates or updates a team leader under a team post and records the consents given with the same
 * request. The session must be logged in and allowed to edit the team. The leader's fields are
 * then set on a new or an existing leader sub-post, which is set PENDING and manifested. Three
 * consent records are then logged against the leader post. A TeamleaderAssignedPayload event is
 * published unless the saved leader is the session's own. Every failure, including being logged
 * out or lacking rights, is thrown and comes back as status 1 with the exception text.
 */
package modules.web.service.teamleader;

import common.Util;
import common.consent.Consent;
import common.consent.Consents;
import common.events.HappeningManager;
import common.events.payloads.TeamleaderAssignedPayload;
import common.log.Logga;

import java.util.Map;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class SaveTeamleaderService implements Service {

    private WebRequest wr;

    public SaveTeamleaderService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        try {
            if (!wr.getSessionGuard().isLoggedIn()) {
                throw new RuntimeException("Not logged in");
            }

            int teamPostId = Integer.parseInt(params.get("teamPostId"));
            // A numeric teamTeamleaderPostId switches to editing that existing leader; otherwise a
            // new leader is added to the team.
            boolean editing = Util.isNumeric(params.get("teamTeamleaderPostId"));

            Post teamPost = (Post) PostImpl.SQL.getEntity(teamPostId);
            TeamSubPostWrapper tspw = new TeamSubPostWrapper(teamPost);

            if (!wr.getSessionGuard().mayEdit(tspw)) {
                throw new RuntimeException("May not administer team");
            }

            String name = params.get(TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Name.toString());
            String email = params.get(TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Email.toString());
            String phone = params.get(TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Phone.toString());

            // Enum.valueOf throws for an unknown role name and for a missing parameter, so a bad
            // role ends in status 1 before any leader is added or changed.
            TeamTeamleaderSubFormImpl.TeamLeaderRoles role = TeamTeamleaderSubFormImpl.TeamLeaderRoles.valueOf(
                    params.get(TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Role.toString()));


            TeamTeamleaderSubPostWrapper ttspw = null;
            if (!editing) {
                ttspw = tspw.addTeamleader(name);
            } else {
                int teamTeamleaderId = Integer.parseInt(params.get("teamTeamleaderPostId"));
                ttspw = (TeamTeamleaderSubPostWrapper) PostWrapper.byId(teamTeamleaderId);
                // Rights are checked again on the leader's own parent team, because the given
                // leader id need not belong to the team named by teamPostId.
                if (!wr.getSessionGuard().mayEdit(ttspw.getParent())) {
                    throw new RuntimeException("May not administer team");
                }
                ttspw.setName(name);
            }
            // Phone and email are set in both branches; the name goes to addTeamleader when
            // creating and to setName when editing.
            ttspw.setPhone(phone);
            ttspw.changeEmail(email);
            // Todo: Validate phone, email, name

            ttspw.getRoleValue().set(role);
            ttspw.setStatus(Revision.Status.PENDING);
            ttspw.manifest();

            //
            // Save consents
            //
            long leaderConsentTimestamp = Util.toLong(params.get("leaderConsent[timestamp]"));
            String leaderConsentText = params.get("leaderConsent[text]");            
            long playerConsentTimestamp = Util.toLong(params.get("playerConsent[timestamp]"));
            String playerConsentText = params.get("playerConsent[text]");
            {
                boolean isAdmin = wr.isAdmin();
                User user = wr.getUser();
                Cup cup = wr.getCup();
                // Delegate is recorded against the leader post as a whole.
                Consents
                        .build(Consent.ConsentType.LeaderRegistration, Consent.ConsentAction.Delegate, leaderConsentText)
                        .consentAt( leaderConsentTimestamp )
                        .user(isAdmin, user, cup)
                        .post(ttspw.getPost())
                        .log();

                // Accept names the leader's Name, Email and Phone fields on the post.
                Consents
                        .build(Consent.ConsentType.LeaderRegistration, Consent.ConsentAction.Accept, leaderConsentText)
                        .consentAt( leaderConsentTimestamp )
                        .user(isAdmin, user, cup)
                        .post(
                                ttspw.getPost(),
                                TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Name,
                                TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Email,
                                TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Phone)
                        .log();

                // Player consent uses its own text and timestamp and is recorded on the same
                // leader post.
                Consents
                        .build(Consent.ConsentType.LeaderRegistrationPlayers, Consent.ConsentAction.Accept, playerConsentText)
                        .consentAt( playerConsentTimestamp )
                        .user(isAdmin, user, cup)
                        .post(ttspw.getPost())
                        .log();
            }
            
            // Fire assignment event unless the saved leader is the one logged in
            if(!wr.getSessionGuard().is(ttspw)){
                HappeningManager.me().publish(new TeamleaderAssignedPayload(ttspw));
            }
            
            // The leader post id is returned for both a newly added and an edited leader.
            resp.root.setAttribute("teamTeamleaderId", ttspw.getPost().getId());

            resp.setStatus(0, "OK");
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
