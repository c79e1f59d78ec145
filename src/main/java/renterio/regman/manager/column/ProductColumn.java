/*
 * Counts how many units of one shop product a club registration has ordered, summing quantities
 * over the non-removed shopping posts of its non-removed teams.
 */
package renterio.regman.manager.column;

import common.T;

import modules.regman.iface.Post;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class ProductColumn extends Column<Object> {
    /**
     * The product is fixed at construction. It supplies the title and is compared by equals
     * against each post's variant product.
     */
    private ShopProduct product;
    
    public ProductColumn(ShopProduct product) {
        this.product = product;
    }

    @Override
    public String getTitle() {
        return T.T("Antal X", product.getName().get("name"));
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        int count = 0;
        Post post = (Post) object;
        RegClubPostWrapper rcpw = (RegClubPostWrapper) post.wrap();

        for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
            for (ShoppingSubPostWrapper sspw : tspw.getShoppingPosts().without("removed")) {
                if (sspw.getVariant().getProduct().equals(product)) {
                    // Quantities add up across teams, so posts of 2 and 3 units give "5".
                    count += sspw.getQuantity();
                }
            }
        }
        
        // A total of zero shows "-". Any other count is returned as a String rather than a number.
        if (count == 0)
            return "-";
        
        return ""+count;
    }
}
