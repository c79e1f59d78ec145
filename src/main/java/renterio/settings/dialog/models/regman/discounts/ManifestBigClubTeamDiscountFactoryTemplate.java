/*
 * Edits a discount factory defined by a count and a set of categories. The factory-based
 * constructor reads the count and resolves the factory's entity ids to category templates.
 * manifest writes the count only when it has changed, then applies the category diff as id
 * removals followed by additions. The category callbacks keep the set current, and toString
 * describes the discount from the count.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util.ListDiff;

import java.util.Set;

import modules.regman.impl.economy.ManifestBigClubTeamDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel.DiscountFactoryTemplate;

public class ManifestBigClubTeamDiscountFactoryTemplate extends
		DiscountFactoryTemplate<ManifestBigClubTeamDiscountFactoryTemplate, ManifestBigClubTeamDiscountFactory> {
	public int count;
	public Set<CategoryModelTemplate> categories;

	public ManifestBigClubTeamDiscountFactoryTemplate(SuperModel supermodel, ManifestBigClubTeamDiscountFactory df) {
		super(df);
		count = df.getCount();
		categories = supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
	}

	public ManifestBigClubTeamDiscountFactoryTemplate() {
		super(ManifestBigClubTeamDiscountFactory.class);
	}

	@Override
	public void manifest(DiscountFactoryModel model, ManifestBigClubTeamDiscountFactoryTemplate original) {
		// Skipped when the model reports no change, so an untouched count is not rewritten on the
		// factory.
		if (model.isChanged(this, "count")) {
			factory.setCount(count);
		}
		ListDiff<CategoryModelTemplate> diff = model.listChanged(this, "categories");
		for (CategoryModelTemplate lt : diff.deleted) {
			factory.removeEntityId(lt.category.getId());
		}
		for (CategoryModelTemplate lt : diff.added) {
			factory.addEntityId(lt.category.getId());
		}
	}

	@Override
	public String toString() {
		// The description follows the current count, so it reflects edits that have not yet been
		// manifested.
		return ManifestBigClubTeamDiscountFactory.describe(count);
	}

	@Override
	public boolean addedCategory(SuperModel supermodel, CategoryModelTemplate template) {
		return addToTemplateCollectionIfAll(categories, template, supermodel.categoriesModel().getCurrent(true));
	}

	@Override
	public boolean removedCategory(SuperModel supermodel, CategoryModelTemplate template) {
		return categories.remove(template);
	}
}
