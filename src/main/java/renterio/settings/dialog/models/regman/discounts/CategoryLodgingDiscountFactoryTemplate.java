/*
 * Editable form of a category-lodging discount factory: lodging types, category templates, a date
 * and a flag for restricting by that date. Both sets are read from the same entity id list in the
 * constructor, and manifest adds and removes ids in that one list, first for lodging types and
 * then for categories. The date and flag are written only when the model reports them changed.
 * Category changes in the categories model reach this template through addedCategory and
 * removedCategory.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Date;
import java.util.Set;

import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.impl.economy.CategoryLodgingDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

public class CategoryLodgingDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<CategoryLodgingDiscountFactoryTemplate, CategoryLodgingDiscountFactory> {
	
	public Set<LodgingType> lodgingTypes;
	
	public Set<CategoriesModel.CategoryModelTemplate> categories;

	/**
	 * Defaults to the time the template is created; a template built from a factory replaces this
	 * with the factory's date.
	 */
	public Date date = new Date();

	/**
	 * A new discount starts with date restriction off.
	 */
	public boolean shouldRestrictDate = false;

	public CategoryLodgingDiscountFactoryTemplate(SuperModel supermodel, CategoryLodgingDiscountFactory df) {
		super(df);
		// The same id list is looked up both as lodging types and as categories.
		lodgingTypes = LodgingTypeImpl.getByIds(df.getEntityIds());
		categories = supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
		date = df.getDate();
		shouldRestrictDate = df.shouldRestrictDate();
	}
	
	public CategoryLodgingDiscountFactoryTemplate() {
		super(CategoryLodgingDiscountFactory.class);
	}
	
	@Override
	public void manifest(DiscountFactoryModel model, CategoryLodgingDiscountFactoryTemplate original) {
		// Applies the lodging type diff first, removing deleted ids before adding new ones.
		Util.ListDiff<LodgingType> lodgingTypeDiff = model.listChanged(this, "lodgingTypes");
		for (LodgingType lt : lodgingTypeDiff.deleted) factory.removeEntityId(lt.getId());
		for (LodgingType lt : lodgingTypeDiff.added) factory.addEntityId(lt.getId());
		
		// Then applies the category diff to the same entity id list, using each template's
		// category id.
		Util.ListDiff<CategoriesModel.CategoryModelTemplate> categoryDiff = model.listChanged(this, "categories");
		for (CategoriesModel.CategoryModelTemplate lt : categoryDiff.deleted) factory.removeEntityId(lt.category.getId());
		for (CategoriesModel.CategoryModelTemplate lt : categoryDiff.added) factory.addEntityId(lt.category.getId());

		if (model.isChanged(this, "date")) factory.setDate(date);

		if (model.isChanged(this, "shouldRestrictDate")) factory.setShouldRestrictDate(shouldRestrictDate);
	}
	
	@Override
	public String toString() {
		return CategoryLodgingDiscountFactory.describe(amount);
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
