/*
 * Editable form of a category discount factory without lodging: a set of lodging types and a set
 * of category templates, both kept in the factory's single entity id list. The constructor reads
 * both sets from that list, and manifest applies the model's list diffs to it, first for lodging
 * types and then for categories. The template also follows changes in the categories model through
 * addedCategory and removedCategory.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Set;

import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.impl.economy.CategoryNoLodgingDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

public class CategoryNoLodgingDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<CategoryNoLodgingDiscountFactoryTemplate, CategoryNoLodgingDiscountFactory> {
	
	public Set<LodgingType> lodgingTypes;
	
	public Set<CategoriesModel.CategoryModelTemplate> categories;

	public CategoryNoLodgingDiscountFactoryTemplate(SuperModel supermodel, CategoryNoLodgingDiscountFactory df) {
		super(df);
		// The same id list is looked up both as lodging types and as categories.
		lodgingTypes = LodgingTypeImpl.getByIds(df.getEntityIds());
		categories = supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
		
	}
	
	public CategoryNoLodgingDiscountFactoryTemplate() {
		super(CategoryNoLodgingDiscountFactory.class);
	}
	
	@Override
	public void manifest(DiscountFactoryModel model, CategoryNoLodgingDiscountFactoryTemplate original) {
		// For each set, deleted ids are removed before added ones are stored.
		Util.ListDiff<LodgingType> lodgingTypeDiff = model.listChanged(this, "lodgingTypes");
		for (LodgingType lt : lodgingTypeDiff.deleted) factory.removeEntityId(lt.getId());
		for (LodgingType lt : lodgingTypeDiff.added) factory.addEntityId(lt.getId());
		
		Util.ListDiff<CategoriesModel.CategoryModelTemplate> categoryDiff = model.listChanged(this, "categories");
		// Category ids come from the template's category object, not the template itself.
		for (CategoriesModel.CategoryModelTemplate lt : categoryDiff.deleted) factory.removeEntityId(lt.category.getId());
		for (CategoriesModel.CategoryModelTemplate lt : categoryDiff.added) factory.addEntityId(lt.category.getId());
	}
	
	@Override
	public String toString() {
		// The description depends only on the amount.
		return CategoryNoLodgingDiscountFactory.describe(amount);
	}

	/**
	 * Returns what addToTemplateCollectionIfAll reports for this set, the new template and the
	 * current category templates.
	 */
	@Override
	public boolean addedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
		return addToTemplateCollectionIfAll(categories, template, supermodel.categoriesModel().getCurrent(true));
	}

	/**
	 * Returns true only when the category was in the set and has now been removed.
	 */
	@Override
	public boolean removedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
		return categories.remove(template);
	}
}
