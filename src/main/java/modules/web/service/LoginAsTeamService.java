/*
 * Logs a session in as a team, using a public access code. The trimmed code is tried first as a
 * public access code and then as a numeric one. On success, the session is created if needed and
 * bound to the team's post id, and the session id, the team post id and the parent club post id
 * are returned as JSON. When the request arrives on the login subdomain, it also redirects to
 * LoginService on the requested domain, passing the session id as key.
 */
package modules.web.service;

import common.log.Logga;
import common.session.Session;
import common.session.SessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class LoginAsTeamService implements Service {

    private WebRequest wr;

    public LoginAsTeamService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        try {
            // Every attempt waits 100 ms before the code is checked; an interrupt is only printed,
            // and the request goes on.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        resp.format = ServiceResponse.OutputFormat.JSON;

        String teamCode = params.get("teamCode");
        // An empty or missing code sets status 1 both on the root element and as the response
        // status.
        if (StringUtils.isEmpty(teamCode)) {
            resp.root.setAttribute("status", 1);
            resp.root.setContent("Invalid code");
            resp.setStatus(1, "Invalid code");
            return;
        }
        teamCode = teamCode.trim();

        TeamSubPostWrapper tspw = null;

        if (tspw == null || "".equals(teamCode)) {
            try {
                // An IllegalArgumentException means the code is not a public access code; it is
                // ignored so that the numeric form can be tried next.
                tspw = TeamSubPostWrapper.fromPublicAccessCode(teamCode);
            } catch (IllegalArgumentException e1) {
            }
        }
        // This branch is reached with tspw still null when the first form did not match.
        if (tspw == null || "".equals(teamCode)) {
            try {
                tspw = TeamSubPostWrapper.fromNumericPublicAccessCode(teamCode);
            } catch (TeamSubPostWrapper.NumericPublicAccessCode.NumericPublicAccessCodeException e1) {
            }
        }

        if (tspw != null && !"".equals(teamCode)) {
            Logga.Debug("LoginAsTeam", "Login succeeded.");

            Session session = wr.getSession(true);
            // Binds the team's post id to the session, which is created above if it did not exist.
            SessionManager.me().setPostId(session, tspw.getPost().getId());

            resp.jsonRoot.put("session", wr.getSession().getId());
            resp.jsonRoot.put("teamPostId", tspw.getPost().getId());
            resp.jsonRoot.put("regClubPostId", tspw.getParent().getPost().getId());

            if (wr.getDomain().equals("login." + Cup.Environment.getCurrent().baseDomain())) {
                String domain = params.get("domain");
                // A missing domain, or one that SingleSignOnService rejects, ends with status 2,
                // even though the session is already bound.
                if (domain == null || !SingleSignOnService.isDomainValid(domain)) {
                    resp.setStatus(2, "Invalid domain");
                    return;
                }
                Session s = wr.getSession();
                try {
                    Map<String, String> sendParams = new HashMap<String, String>();
                    if ("true".equals(params.get("jsonp"))) {
                        sendParams.put("jsonp", "true");
                        // The jsonp and callback parameters are passed on as parameters of the
                        // redirect.
                        sendParams.put("callback", params.get("callback"));
                    }
                    wr.sendRedirect(wr.getScheme() + "://" + domain + "/service/LoginService?key=" + s.getId(),
                            sendParams);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            resp.setStatus(0, "OK");
        } else {
            resp.setStatus(1, "Invalid code");
            Logga.Debug("LoginAsTeam", "Failed login, invalid code.");
        }


    }
}
