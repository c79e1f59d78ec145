/*
 * Editable form of a big-club team discount factory: a count plus a set of category templates
 * whose category ids are stored as the factory's entity ids. manifest writes the count only when
 * it changed and applies the model's list diff to those ids. The template also follows changes in
 * the categories model: removedCategory drops a category from the set, and addedCategory defers to
 * addToTemplateCollectionIfAll with the categories model's current templates.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Set;

import modules.regman.impl.economy.BigClubTeamDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

public class BigClubTeamDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<BigClubTeamDiscountFactoryTemplate, BigClubTeamDiscountFactory> {
	
	public int count;
	
	public Set<CategoriesModel.CategoryModelTemplate> categories;

	public BigClubTeamDiscountFactoryTemplate(SuperModel supermodel, BigClubTeamDiscountFactory df) {
		super(df);
		count = df.getCount();
		// Maps the factory's entity ids back to category templates through the categories model.
		categories = supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
		
	}
	
	public BigClubTeamDiscountFactoryTemplate() {
		super(BigClubTeamDiscountFactory.class);
	}
	
	@Override
	public void manifest(DiscountFactoryModel model, BigClubTeamDiscountFactoryTemplate original) {
		if (model.isChanged(this, "count")) factory.setCount(count);
		
		// Ids come from each template's category, so deleted categories are removed from the
		// factory before added ones are stored.
		Util.ListDiff<CategoriesModel.CategoryModelTemplate> diff = model.listChanged(this, "categories");
		for (CategoriesModel.CategoryModelTemplate lt : diff.deleted) factory.removeEntityId(lt.category.getId());
		for (CategoriesModel.CategoryModelTemplate lt : diff.added) factory.addEntityId(lt.category.getId());
	}
	
	@Override
	public String toString() {
		return BigClubTeamDiscountFactory.describe(count, amount);
	}

	/**
	 * Returns whatever addToTemplateCollectionIfAll reports. It receives this discount's set, the
	 * new template and the current category templates.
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
