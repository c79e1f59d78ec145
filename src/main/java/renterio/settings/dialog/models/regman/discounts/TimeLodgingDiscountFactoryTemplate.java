/*
 * Holds the editable state of a time-based lodging discount: the selected lodging alternatives
 * plus a date and a payment date. The supermodel constructor copies these from an existing
 * factory. The dialog changes them through the lodging alternative callbacks and the date fields.
 * manifest then pushes back onto the factory only what the model reports as changed.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Date;
import java.util.Set;

import modules.regman.impl.economy.TimeLodgingDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;

public class TimeLodgingDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<TimeLodgingDiscountFactoryTemplate, TimeLodgingDiscountFactory> {

    /**
     * Filled only by the supermodel constructor, from the factory's entity ids.
     */
    public Set<LodgingAlternativesModel.LodgingAlternativeTemplate> lodgingAlternatives;
    /**
     * Both dates default to the moment a new template is created and are overwritten from the
     * factory when an existing one is edited.
     */
    public Date date = new Date();
    public Date paymentDate = new Date();

    public TimeLodgingDiscountFactoryTemplate(SuperModel supermodel, TimeLodgingDiscountFactory df) {
        super(df);
        lodgingAlternatives = supermodel.lodgingAlternativeModel().getLodgingAlternativeTemplatesByIds(df.getEntityIds());
        date = df.getDate();
        paymentDate = df.getPaymentDate();
    }

    public TimeLodgingDiscountFactoryTemplate() {
        super(TimeLodgingDiscountFactory.class);
    }

    @Override
    public void manifest(DiscountFactoryModel model, TimeLodgingDiscountFactoryTemplate original) {
        // Alternatives removed in the dialog drop their ids from the factory before newly selected
        // ones are added.
        Util.ListDiff<LodgingAlternativesModel.LodgingAlternativeTemplate> ladiff = model.listChanged(this, "lodgingAlternatives");
        for (LodgingAlternativesModel.LodgingAlternativeTemplate la : ladiff.deleted) {
            factory.removeEntityId(la.lodgingAlternative.getId());
        }
        for (LodgingAlternativesModel.LodgingAlternativeTemplate la : ladiff.added) {
            factory.addEntityId(la.lodgingAlternative.getId());
        }
        // Dates are written only when changed, so an untouched date leaves the factory's value as
        // it was.
        if (model.isChanged(this, "date"))
            factory.setDate(date);
        if (model.isChanged(this, "paymentDate"))
            factory.setPaymentDate(paymentDate);
    }

    @Override
    public String toString() {
        // The description covers only the date and the amount; the selected alternatives are not
        // part of it.
        return TimeLodgingDiscountFactory.describe(date, amount);
    }

    @Override
    public boolean addedLodgingAlternative(SuperModel supermodel, LodgingAlternativesModel.LodgingAlternativeTemplate template) {
        // Delegates to the inherited helper, with every current lodging alternative as the
        // reference set.
        return addToTemplateCollectionIfAll(lodgingAlternatives, template, supermodel.lodgingAlternativeModel().getCurrent(true));
    }

    @Override
    public boolean removedLodgingAlternative(SuperModel supermodel, LodgingAlternativesModel.LodgingAlternativeTemplate template) {
        // True only if the template was selected.
        return lodgingAlternatives.remove(template);
    }
}
