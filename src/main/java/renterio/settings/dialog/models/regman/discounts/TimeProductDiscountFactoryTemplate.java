/*
 * Mirrors a time-based product discount factory for the settings dialog: the selected product
 * variants, a date and a payment date. When editing an existing factory, these are read from it.
 * manifest writes back the variant id differences and any date the model marks as changed.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Date;
import java.util.Set;

import modules.regman.impl.economy.TimeProductDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ProductVariantsModel;

public class TimeProductDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<TimeProductDiscountFactoryTemplate, TimeProductDiscountFactory> {

    /**
     * Set only by the supermodel constructor, from the variant templates matching the factory's
     * entity ids.
     */
    public Set<ProductVariantsModel.ProductVariantTemplate> variants;
    /**
     * New templates start with both dates at creation time; the supermodel constructor replaces
     * them with the factory's dates.
     */
    public Date date = new Date();
    public Date paymentDate = new Date();

    public TimeProductDiscountFactoryTemplate(SuperModel supermodel, TimeProductDiscountFactory df) {
        super(df);
        variants = supermodel.productVariantsModel().getProductVariantTemplatesByIds(df.getEntityIds());
        date = df.getDate();
        paymentDate = df.getPaymentDate();
    }

    public TimeProductDiscountFactoryTemplate() {
        super(TimeProductDiscountFactory.class);
    }

    @Override
    public void manifest(DiscountFactoryModel model, TimeProductDiscountFactoryTemplate original) {
        // Each variant removed in the dialog has its id removed from the factory, then each newly
        // chosen variant has its id added.
        Util.ListDiff<ProductVariantsModel.ProductVariantTemplate> ladiff = model.listChanged(this, "variants");
        for (ProductVariantsModel.ProductVariantTemplate la : ladiff.deleted) {
            factory.removeEntityId(la.productVariant.getId());
        }
        for (ProductVariantsModel.ProductVariantTemplate la : ladiff.added) {
            factory.addEntityId(la.productVariant.getId());
        }
        // Unchanged dates are not written, leaving the factory's values intact.
        if (model.isChanged(this, "date"))
            factory.setDate(date);
        if (model.isChanged(this, "paymentDate"))
            factory.setPaymentDate(paymentDate);
    }

    @Override
    public String toString() {
        // Only the date and the amount appear in the description, not the variants.
        return TimeProductDiscountFactory.describe(date, amount);
    }

    @Override
    public boolean addedProductVariant(SuperModel supermodel, ProductVariantsModel.ProductVariantTemplate template) {
        // Uses every current product variant as the reference set for the inherited helper.
        return addToTemplateCollectionIfAll(variants, template, supermodel.productVariantsModel().getCurrent(true));
    }

    @Override
    public boolean removedProductVariant(SuperModel supermodel, ProductVariantsModel.ProductVariantTemplate template) {
        // Reports whether the variant was actually in the selection.
        return variants.remove(template);
    }
}
