/*
 * Blocks removal of a product variant that already has shopping posts on its product's form. Only
 * catchRemoved can flag: added templates never are, and changes use the base class behaviour. The
 * message tells the user to unbook the affected products first, and each blocked variant is listed
 * by its toString().
 */
package renterio.settings.dialog.sidebar;

import common.T;

import java.util.Collection;

import renterio.settings.dialog.holders.regman.ProductVariantsSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ProductVariantsModel;
import renterio.settings.dialog.models.regman.ProductVariantsModel.ProductVariantTemplate;

@SidebarSettingsHolder.SidebarTitle("Produkter")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(ProductVariantsSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class ProductVariantHasBookingsSidebarSettingsHolder
        extends TemplateSidebarSettingsHolder<ProductVariantTemplate, ProductVariantsModel> {

    public ProductVariantHasBookingsSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.productVariantsModel());
    }

    @Override
    public String getMessage(Collection<ProductVariantTemplate> caughtTemplates) {
        return T.T(
                "Du försöker ta bort produktvarianter som lag redan har bokat. Du måste först avboka alla lags påverkade produkter och sedan ta bort produktvarianten!");
    }

    @Override
    public String getBullet(ProductVariantTemplate template) {
        return template.toString();
    }

    @Override
    public boolean catchAdded(ProductVariantTemplate template, boolean isCaught) {
        // Adding a variant cannot conflict with existing bookings, so it is always false.
        return false; // not applicable to added
    }

    @Override
    public boolean catchRemoved(ProductVariantTemplate template, boolean isCaught) {
        // A template with no productVariant has no bookings and is never blocked; otherwise a
        // single shopping post for that variant on the product's form is enough to block.
        if (template.productVariant != null) {
            return template.productVariant.getProduct()
                    .getForm()
                    .getShoppingPosts(template.productVariant)
                    .size() > 0;
        }
        return false;
    }

}
