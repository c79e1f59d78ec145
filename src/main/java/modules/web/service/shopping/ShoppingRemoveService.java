/*
 * Removes a team's booking of one shop product variant and answers with the refreshed cost tree
 * and economy banner, in the same shape as the edit service. It checks the two numeric parameters
 * and edit rights on the team post, then looks up the team's booking for the variant. If one
 * exists, its quantity is zeroed, it is marked removed and it is set PENDING. A variant the team
 * never booked is not an error: the response is still OK, with the current costs.
 */
package modules.web.service.shopping;

import com.google.gson.Gson;

import common.Util;
import common.log.Logga;
import common.tree.TreeNode;

import java.util.Map;

import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.PostImpl;
import modules.regman.impl.shop.ShopProductVariantImpl;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.tools.EconomyTool;

public class ShoppingRemoveService implements Service {

    private WebRequest wr;

    public ShoppingRemoveService(WebRequest wr) {
        this.wr = wr;
    }

    static Gson gson = new Gson();
    
    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        String teamPostIdStr = params.get("teamPostId");
        String variantIdStr = params.get("variantId");

        if (!Util.isNumeric(teamPostIdStr)) {
            resp.setStatus(2, "Bad teamPostId: '" + teamPostIdStr + "'");
            return;
        }
        if (!Util.isNumeric(variantIdStr)) {
            resp.setStatus(2, "Bad variantId: '" + variantIdStr + "'");
            return;
        }

        int teamPostId = Integer.parseInt(teamPostIdStr);
        int variantId = Integer.parseInt(variantIdStr);

        try {
            Post teamPost = (Post) PostImpl.SQL.getEntity(teamPostId);
            TeamSubPostWrapper tspw = new TeamSubPostWrapper(teamPost);

            if (!wr.getSessionGuard().mayEdit(tspw)) {
                resp.setStatus(2, "Not authorized");
                return;
            }

            ShopProductVariant variant = (ShopProductVariant) ShopProductVariantImpl.SQL.getEntity(variantId);

            ShoppingSubPostWrapper sspw = tspw.findShopping(variant);

            if (sspw != null) {
                // The quantity is zeroed before removal so that the pending revision carries 0 for
                // this variant.
                sspw.setQuantity(0);
                sspw.remove();
                sspw.setStatus(Revision.Status.PENDING);
                // Now,when saved, will have quantity 0.
            }

            resp.setStatus(0, "OK");

            // Costs are rebuilt for the club registration that owns the team, so the client gets
            // every team's amount after the removal.
            resp.root.addChild(ShoppingServiceUtil.buildReceiptTree(tspw.getParent()));
            // Find the economy banner of the user
            EconomyTool.ExternalTeamAccountEconomyBanner banner = EconomyTool.ExternalTeamAccountEconomyBanner.make(tspw.getParent(), wr.getSessionGuard());
            TreeNode bannerNode = resp.root.addChild("EconomyBanner");
            bannerNode.setContent(gson.toJson(banner));
            
        } catch (Exception e) {
            // Lookup or update failures come back as status 1 with the exception text, apart from
            // status 2, which covers bad input and missing permission.
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
