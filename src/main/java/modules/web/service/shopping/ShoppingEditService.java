/*
 * Changes how many of one shop product variant a team has booked, or adds a new booking when
 * shoppingPostId is 0, and answers with the club's updated team cost tree and economy banner. The
 * request is handled in order: four numeric parameters are parsed, edit rights on the team post
 * are checked, and the stock limit is checked. Then a shopping sub-post is either created or
 * updated, and it is swapped for a new one when the variant changes. Every changed booking is left
 * with status PENDING.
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

public class ShoppingEditService implements Service {

    private WebRequest wr;

    public ShoppingEditService(WebRequest wr) {
        this.wr = wr;
    }

    /**
     * Shared by all instances and used only to serialize the economy banner into the response.
     */
    static Gson gson = new Gson();
    
    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        String teamPostIdStr = params.get("teamPostId");
        String shoppingPostIdStr = params.get("shoppingPostId");
        String variantIdStr = params.get("variantId");
        String quantityStr = params.get("quantity");

        if (!Util.isNumeric(teamPostIdStr)) {
            resp.setStatus(2, "Bad teamPostId: '" + teamPostIdStr + "'");
            return;
        }
        if (!Util.isNumeric(shoppingPostIdStr)) {
            resp.setStatus(2, "Bad shoppingPostId: '" + shoppingPostIdStr + "'");
            return;
        }
        if (!Util.isNumeric(variantIdStr)) {
            resp.setStatus(2, "Bad variant: '" + variantIdStr + "'");
            return;
        }
        if (!Util.isNumeric(quantityStr)) {
            resp.setStatus(2, "Bad quantity: '" + quantityStr + "'");
            return;
        }

        int teamPostId = Integer.parseInt(teamPostIdStr);
        int shoppingPostId = Integer.parseInt(shoppingPostIdStr);
        int variantId = Integer.parseInt(variantIdStr);
        int quantity = Integer.parseInt(quantityStr);

        try {
            Post teamPost = (Post) PostImpl.SQL.getEntity(teamPostId);
            TeamSubPostWrapper tspw = new TeamSubPostWrapper(teamPost);

            if (!wr.getSessionGuard().mayEdit(tspw)) {
                resp.setStatus(2, "Not authorized");
                return;
            }

            ShopProductVariant variant = (ShopProductVariant) ShopProductVariantImpl.SQL.getEntity(variantId);

            ////////////////////////////////
            // Check out-of-stock case and cancel if true
            // ... read old booking
            int alreadyBooked = 0;
            // Only an existing booking of the same variant counts as already booked, so moving a
            // booking to another variant is checked as a fresh request for the full quantity.
            if (shoppingPostId > 0) {
                ShoppingSubPostWrapper sspw = (ShoppingSubPostWrapper) ShoppingSubPostWrapper.byId(shoppingPostId);
                if (sspw != null && variant.equals(sspw.getVariant())) {
                    alreadyBooked = sspw.getQuantity();
                }
            }

            // ... do the check
            if ( quantity > alreadyBooked && variant.getCountLimit() > 0 && ( variant.getBookedCount() - alreadyBooked + quantity ) > variant.getCountLimit() ) {
                resp.setStatus(2, "This product is fully booked");
                return;
            }
            ////////////////////////////////
            
            
            ShoppingSubPostWrapper sspw = null;
            // Zero selects creating a new booking; any other id names an existing shopping
            // sub-post to update.
            if (shoppingPostId == 0) {
                // Add new
                sspw = tspw.addShopping(variant);
            } else {
                Post post = (Post) PostImpl.SQL.getEntity(shoppingPostId);
                sspw = new ShoppingSubPostWrapper(post);
                // The post must be the team's own booking for its current variant, otherwise it
                // belongs to some other team and the request is refused.
                if (!sspw.equals(tspw.findShopping(sspw.getVariant()))) {
                    resp.setStatus(2, "Not authorized");
                    return;
                }
                // Moving to another variant may not collide with a second booking the team already
                // has for that variant; this throws and ends in status 1.
                ShoppingSubPostWrapper existingSspw = tspw.findShopping(variant);
                if ( existingSspw != null && ! sspw.equals( existingSspw ) ) {
                    throw new IllegalArgumentException("There is another with same variant!");
                }
                // A variant change is done by zeroing and removing the old booking and adding a
                // new one for the new variant, not by changing the variant in place.
                if (!variant.equals(sspw.getVariant())) {
                    sspw.setQuantity(0);
                    sspw.remove();
                    
                    sspw.setStatus(Revision.Status.PENDING);
                    // Now,when saved, will have quantity 0.
                    // Create a new entry which will be saved.
                    sspw = tspw.addShopping(variant);
                }
            }
            // Applied to whichever booking is current after the branches above: new, kept, or the
            // replacement for a changed variant.
            sspw.setQuantity(quantity);
            sspw.setStatus(Revision.Status.PENDING);

            resp.setStatus(0, "OK");

            // The returned id is that of the booking now holding the quantity, which after a
            // variant change differs from the shoppingPostId sent in.
            resp.root.setAttribute("shoppingPostId", sspw.getPost().getId());
            // Costs are built for the club registration that owns the team, so the response lists
            // every team's amount, not only this one.
            resp.root.addChild(ShoppingServiceUtil.buildReceiptTree(tspw.getParent()));
            
            // Find the economy banner of the user
            EconomyTool.ExternalTeamAccountEconomyBanner banner = EconomyTool.ExternalTeamAccountEconomyBanner.make( tspw.getParent(), wr.getSessionGuard() );                        
            TreeNode bannerNode = resp.root.addChild("EconomyBanner");
            bannerNode.setContent(gson.toJson(banner));
            
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
