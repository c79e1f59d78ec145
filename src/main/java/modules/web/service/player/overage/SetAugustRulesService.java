/*
 * Toggles whether a team sub-post's overage record follows the August rules, and reports the
 * outcome through the ServiceResponse status: 0 on success, or 1 with the exception text on any
 * failure.
 */
package modules.web.service.player.overage;

import common.PasswordManager;
import common.Util;
import common.log.Logga;
import common.tree.TreeNode;

import java.util.Map;

import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class SetAugustRulesService implements Service {

    /**
     * Request context, used for the session guard and for attaching request details to crash logs.
     */
    private WebRequest wr;

    public SetAugustRulesService(WebRequest wr) {
        this.wr = wr;
    }

    // secret är md5 av saltet + regman-lösenordet + teamPostId
    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        try {
            int teamPostId = Integer.parseInt(params.get("teamPostId"));
            boolean enabled = "true".equals(params.get("enabled"));
            String secret = params.get("secret");
            TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamPostId);
            // Access passes if the session may edit the post or, failing that, the supplied secret
            // matches the computed hash. With no secret and no edit right, secret.equals throws
            // and the catch reports status 1.
            if (!wr.getSessionGuard().mayEdit(tspw) && !secret.equals(Util.md5("example_salt_" + PasswordManager.get(PasswordManager.PasswordDomain.regman).getPassword() + teamPostId))) {
                throw new Exception("Not authorized");
            }
            tspw.getOverageWrapper().setHasAugustRules(enabled);
            resp.setStatus(0, "OK");
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.getMessage());
            TreeNode node = resp.root.addChild("Exception");
            node.setContent(e.toString());
        }
    }
}
