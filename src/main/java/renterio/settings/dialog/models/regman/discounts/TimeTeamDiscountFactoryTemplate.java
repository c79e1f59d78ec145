/*
 * Mirrors a time-based team discount factory for the dialog: the selected categories, a date, a
 * payment date and an amount. The amount may be stored as a fraction and is then edited as whole
 * percent. The supermodel constructor reads the factory and converts a fractional amount to
 * percent. manifest writes back category id differences and changed dates, and converts a percent
 * amount back to a fraction. toString uses the same conversion so that the description matches the
 * stored value.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Date;
import java.util.Set;

import modules.regman.impl.economy.TimeTeamDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

public class TimeTeamDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<TimeTeamDiscountFactoryTemplate, TimeTeamDiscountFactory> {

    /**
     * Filled only by the supermodel constructor, from the factory's entity ids.
     */
    public Set<CategoriesModel.CategoryModelTemplate> categories;
    public Date date = new Date();
    public Date paymentDate = new Date();
    /**
     * True when the factory amount was a fraction, so that amount holds whole percent; new
     * templates start false and their amount is used as is.
     */
    public boolean percentual;

    public TimeTeamDiscountFactoryTemplate(SuperModel supermodel, TimeTeamDiscountFactory df) {
        super(df);
        categories = supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
        date = df.getDate();
        paymentDate = df.getPaymentDate();
        // A factory amount of at most 1.0 is read as a fraction and held in whole percent, so 0.15
        // becomes 15 and 0.155 is rounded to the nearest whole percent.
        percentual = df.amount() <= 1.0;
        if (percentual) amount = (int) Math.round(df.amount() * 100);
    }

    public TimeTeamDiscountFactoryTemplate() {
        super(TimeTeamDiscountFactory.class);
    }

    @Override
    public void manifest(DiscountFactoryModel model, TimeTeamDiscountFactoryTemplate original) {
        // Category ids removed in the dialog are taken off the factory before the added ones are
        // put on.
        Util.ListDiff<CategoriesModel.CategoryModelTemplate> diff = model.listChanged(this, "categories");
        for (CategoriesModel.CategoryModelTemplate la : diff.deleted) {
            factory.removeEntityId(la.category.getId());
        }
        for (CategoriesModel.CategoryModelTemplate la : diff.added) {
            factory.addEntityId(la.category.getId());
        }
        // Dates are written only when the model reports them changed.
        if (model.isChanged(this, "date"))
            factory.setDate(date);
        if (model.isChanged(this, "paymentDate"))
            factory.setPaymentDate(paymentDate);
        // Converts whole percent back to a fraction, so 15 becomes 0.15; this runs on every
        // manifest of a percentual template, whether or not the amount was edited.
        if (percentual) factory.setAmount((double) amount / 100);
    }

    @Override
    public String toString() {
        // Passes the fraction for percentual templates (15 gives 0.15) and the raw amount
        // otherwise.
        return TimeTeamDiscountFactory.describe(date, percentual ? (double) amount / 100 : amount);
    }

    @Override
    public boolean addedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
        return addToTemplateCollectionIfAll(categories, template, supermodel.categoriesModel().getCurrent(true));
    }

    @Override
    public boolean removedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
        // True only if the category was selected.
        return categories.remove(template);
    }
}
