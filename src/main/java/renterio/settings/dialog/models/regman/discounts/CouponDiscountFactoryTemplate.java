/*
 * Mirrors a CouponDiscountFactory's coupon code, fee flags, amount and targeted entities as
 * editable fields, and writes edits back to that factory. The constructor maps the factory's
 * single entity id set to lodging alternative, team type and category templates through three
 * models of the supermodel. manifest turns the diff of each changed set into removeEntityId and
 * addEntityId calls on that same id set. Amounts of at most 1.0 are treated as fractions and held
 * here as whole percents, so the dialog edits 15 for a stored 0.15. manifest applies each field
 * only when DiscountFactoryModel reports it as changed.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.HashSet;
import java.util.Set;

import modules.regman.impl.economy.CouponDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.TeamTypesModel;

/**
 * This template represents what is to be stored in CouponDiscountFactory.
 */
public class CouponDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<CouponDiscountFactoryTemplate, CouponDiscountFactory> {
    public String code;
    public boolean discountLodgingFee;
    public boolean discountRegistrationFee;
    /**
     * These sets start empty, and the no-argument constructor leaves them that way.
     */
    public Set<LodgingAlternativesModel.LodgingAlternativeTemplate> lodgingAlternatives=new HashSet<>();
    public Set<TeamTypesModel.TeamTypeTemplate> teamTypes=new HashSet<>();
    public Set<CategoriesModel.CategoryModelTemplate> categories=new HashSet<>();
    /**
     * True when the stored amount is a fraction of at most 1.0; amount then holds whole percents.
     */
    public boolean percentual;
    
    public CouponDiscountFactoryTemplate(SuperModel supermodel, CouponDiscountFactory df) {
        super(df);
        code=df.getCouponCode();
        discountLodgingFee=df.discountLodgingFee();
        discountRegistrationFee=df.discountRegistrationFee();
        // For example, a stored 0.15 gives percentual true and amount Math.round(15.0) = 15, and
        // 0.125 rounds to 13. A stored 50.0 gives false, and amount is not touched here.
        percentual=(df.amount()<=1.0);
        if(percentual) {
            amount=(int)Math.round(df.amount()*100.0);
        }
        // All three lookups receive the same id set, because the factory keeps lodging
        // alternative, team type and category ids in one collection.
        lodgingAlternatives=supermodel.lodgingAlternativeModel().getLodgingAlternativeTemplatesByIds(df.getEntityIds());
        teamTypes=supermodel.teamTypesModel().getTeamTypesByIds(df.getEntityIds());
        categories=supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
    }

    public CouponDiscountFactoryTemplate() {
        super(CouponDiscountFactory.class);
    }

    @Override
    public void manifest(DiscountFactoryModel model, CouponDiscountFactoryTemplate original) {
            if(model.isChanged(this,"code"))
                factory.setCouponCode(code);
            if(model.isChanged(this,"discountLodgingFee"))
                factory.setDiscountLodgingFee(discountLodgingFee);
            if(model.isChanged(this,"discountRegistrationFee"))
                factory.setDiscountRegistrationFee(discountRegistrationFee);
            // Each set is diffed only when it has changed. Deletions are applied before additions,
            // all against the factory's one entity id set.
            if(model.isChanged(this, "lodgingAlternatives")) {
                Util.ListDiff<LodgingAlternativesModel.LodgingAlternativeTemplate> diff=model.listChanged(this, "lodgingAlternatives");
                for (LodgingAlternativesModel.LodgingAlternativeTemplate lt : diff.deleted) {
                    factory.removeEntityId(lt.lodgingAlternative.getId());
                }
                for (LodgingAlternativesModel.LodgingAlternativeTemplate lt : diff.added) {
                    factory.addEntityId(lt.lodgingAlternative.getId());
                }
            }
            if(model.isChanged(this, "categories")) {
                Util.ListDiff<CategoriesModel.CategoryModelTemplate> diff=model.listChanged(this, "categories");
                for (CategoriesModel.CategoryModelTemplate cmt : diff.deleted) {
                    factory.removeEntityId(cmt.category.getId());
                }
                for (CategoriesModel.CategoryModelTemplate cmt : diff.added) {
                    factory.addEntityId(cmt.category.getId());
                }
            }
            if(model.isChanged(this, "teamTypes")) {
                Util.ListDiff<TeamTypesModel.TeamTypeTemplate> diff=model.listChanged(this, "teamTypes");
                for (TeamTypesModel.TeamTypeTemplate tt : diff.deleted) {
                    factory.removeEntityId(tt.teamType.getId());
                }
                for (TeamTypesModel.TeamTypeTemplate tt : diff.added) {
                    factory.addEntityId(tt.teamType.getId());
                }
            }
            // Converts percents back to a fraction, so 15 becomes 0.15. A non-percentual amount is
            // not written here.
            if(this.percentual) {
                factory.setAmount(this.amount/100.0);
            }
    }

    @Override
    public String toString() {
        // Describes the amount in the same fraction form the factory stores, so 15 percent appears
        // as 0.15 next to the code.
        double a=amount;
        if(percentual)
            a=a/100.0;
        return CouponDiscountFactory.describe(a, code);
    }

}
