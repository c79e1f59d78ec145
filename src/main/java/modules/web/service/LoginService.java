/*
 * Logs a session in, either by taking over an existing session by its id or by username and
 * password. With a "key" parameter, the matching session is attached to this request and confirmed
 * as JSON, or as a short translated HTML heading when "beautiful" is true; an unknown key gives
 * status 1. Otherwise the user is looked up and the password checked. On success the session is
 * bound to the user id, and the login is logged for non-admin requests. On the login subdomain,
 * the client is then redirected to this service on the target domain with the session id as key,
 * which lands in the first branch.
 */
package modules.web.service;

import common.context.Context;
import common.context.DeveloperWebContext;
import common.log.Logga;
import common.name.NameImpl;
import common.session.Session;
import common.session.SessionManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.usercup.UserCupManager;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class LoginService implements Service {

    private WebRequest wr;

    public LoginService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        try {
            // Every attempt waits 100 ms before any check; an interrupt is only printed, and the
            // request goes on.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        resp.format = ServiceResponse.OutputFormat.JSON;
        String sessionId = params.get("key");

        // The key carries a session id, as sent by the redirects in this service and in
        // LoginAsTeamService.
        if (sessionId != null) { // session variant
            Session session = SessionManager.me().getSession(sessionId);
            if (session != null) {
                // The found session is set on the request before either reply, so the JSON branch
                // reads its id back from wr.
                wr.setSession(session);
                if ("true".equals(params.get("beautiful"))) {
                    resp.setContentType("text/html");
                    resp.format = ServiceResponse.OutputFormat.Raw;
                    try {
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream()));
                        String msg = NameImpl.translate("Web.LoginService.LoggingIn").get(wr.getLanguage());
                        // The translated message is the whole HTML body, and no status is set on
                        // this path.
                        bw.write("<h3>" + msg + "</h3>");
                        bw.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    resp.jsonRoot.put("session", wr.getSession().getId());

                    resp.setStatus(0, "OK");
                }
            } else {
                resp.setStatus(1, "Not logged in");
            }
            return;
        }

        // normal variant
        String username = params.get("username");
        // A missing password becomes an empty string, so the checks below never receive null.
        String password = StringUtils.defaultString(params.get("password"));

        if (StringUtils.isEmpty(username)) {
            resp.root.setAttribute("status", 1);
            resp.root.setContent("No such user");
            resp.setStatus(1, "No such user");
            return;
        }
        username = username.trim();
        User user = UserImpl.getUser(username);
        // A name made only of spaces passes the isEmpty test above and is caught here after
        // trimming.
        if (user == null || "".equals(username)) {
            resp.setStatus(1, "No such user");
            Logga.Debug("Login", "Failed login, no such user. (Username: '" + username + "'");
        } else {
            // The password is tested as given and then again trimmed, so whitespace around it does
            // not cause a failed login.
            if (UserCupManager.me().testPassword(username, password) ||
                UserCupManager.me().testPassword(username, password.trim()) ||
                (Context.getContext() instanceof DeveloperWebContext)) {
                Logga.Debug("Login", "Login succeeded. (Username: '" + username + "')");

                Session session = wr.getSession(true);
                SessionManager.me().setUserId(session, user.getId());

                resp.jsonRoot.put("session", wr.getSession().getId());

                // log if not from development/admin
                if (!wr.isAdmin()) {
                    user.logLogin(User.LoginContext.Web, wr.getUserAgent());
                }


                if (wr.getDomain().equals("login." + Cup.Environment.getCurrent().baseDomain())) {
                    String domain = params.get("domain");
                    // A missing or rejected domain gives status 2, even though the session is
                    // already bound to the user.
                    if (domain == null || !SingleSignOnService.isDomainValid(domain)) {
                        resp.setStatus(2, "Invalid domain");
                        return;
                    }
                    Session s = wr.getSession();
                    try {
                        Map<String, String> sendParams = new HashMap<String, String>();
                        if ("true".equals(params.get("jsonp"))) {
                            sendParams.put("jsonp", "true");
                            sendParams.put("callback", params.get("callback"));
                        }
                        // The redirect points at this same service with the key, where the session
                        // branch at the top handles it.
                        wr.sendRedirect(wr.getScheme() + "://" + domain + "/service/LoginService?key=" + s.getId(),
                                sendParams);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                resp.setStatus(0, "OK");
            } else {
                // Status 2 stands for a wrong password here; the same code also marks an invalid
                // domain above.
                resp.setStatus(2, "Wrong password");
                Logga.Debug("Login", "Failed login, wrong password. (Username: '" + username + "')");
            }
        }
    }
}
