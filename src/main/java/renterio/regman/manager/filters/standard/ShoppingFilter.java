/*
 * Keeps teams with a shopping post not marked "removed" for the single product given at
 * construction, with a quantity above zero.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.iface.shop.ShopProduct;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class ShoppingFilter extends PostWrapperTeamFilter {
    private ShopProduct product;
    public ShoppingFilter(ShopProduct product){
        this.product = product;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        for(ShoppingSubPostWrapper tsspw : tspw.getShoppingPosts().without("removed")){
            // equals is called on the post's product, so a null product passed at construction
            // never matches.
            if(tsspw.getVariant().getProduct().equals(product)
                    && tsspw.getQuantity() > 0){
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // The label uses the product's "name" entry.
        return T.T("Lag som beställt X",
                product.getName().get("name"));
    }
}
