/*
 * Holds an editable copy of a ClubTeamsDiscountFactory's settings for the settings dialog and
 * writes edits back to that factory. The constructor reads the start index, the within-category
 * flag and the manifesting flag, and turns the factory's entity ids into category templates
 * through the supermodel's categories model. manifest pushes into the factory only the fields that
 * DiscountFactoryModel reports as changed, and turns the diff of the category set into
 * removeEntityId and addEntityId calls. addedCategory and removedCategory keep the category set in
 * step when categories are created or deleted elsewhere in the dialog.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Set;

import modules.regman.impl.economy.ClubTeamsDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

public class ClubTeamsDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<ClubTeamsDiscountFactoryTemplate, ClubTeamsDiscountFactory> {
    public int startIndex;
    public boolean onlyWithinCategory=true;
    public Set<CategoriesModel.CategoryModelTemplate> categories;
    /**
     * Private, unlike the other fields: it is copied from the factory and checked by name in
     * manifest, but it is not exposed to the dialog.
     */
    private boolean isManifesting;

    public ClubTeamsDiscountFactoryTemplate(SuperModel supermodel, ClubTeamsDiscountFactory df) {
        super(df);
        startIndex=df.getStartIndex();
        onlyWithinCategory=df.isOnlyWithinCategory();
        isManifesting=df.isManfesting();
        this.categories=supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
    }

    public ClubTeamsDiscountFactoryTemplate() {
        super(ClubTeamsDiscountFactory.class);
    }
    
    @Override
    public void manifest(DiscountFactoryModel model, ClubTeamsDiscountFactoryTemplate original) {
            if(model.isChanged(this,"startIndex"))
                factory.setStartIndex(startIndex);
            if(model.isChanged(this,"onlyWithinCategory"))
                factory.setOnlyWithinCategory(onlyWithinCategory);
            if(model.isChanged(this,"isManifesting"))
                factory.setManifesting(isManifesting);
            // Deletions are applied before additions, and both use the category's id.
            Util.ListDiff<CategoriesModel.CategoryModelTemplate> diff=model.listChanged(this, "categories");
            for (CategoriesModel.CategoryModelTemplate lt : diff.deleted) {
                factory.removeEntityId(lt.category.getId());
            }
            for (CategoriesModel.CategoryModelTemplate lt : diff.added) {
                factory.addEntityId(lt.category.getId());
            }
    }

    @Override
    public String toString() {
        return ClubTeamsDiscountFactory.describe(startIndex, amount);
    }

    @Override
    public boolean addedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
        // Delegates to the inherited helper and passes along the current category list from the
        // categories model; the helper's boolean result is returned as is.
        return addToTemplateCollectionIfAll(categories, template, supermodel.categoriesModel().getCurrent(true));
    }

    @Override
    public boolean removedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
        return categories.remove(template);
    }

}
