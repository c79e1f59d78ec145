/*
 * Edits a lodging-category discount factory whose single entity-id list holds both lodging
 * alternatives and categories. The factory-based constructor resolves that list into two template
 * sets. manifest turns each set's diff from the model into id removals and then additions on the
 * inherited factory. Callbacks for added and removed categories and lodging alternatives keep both
 * sets current while the dialog is open, and toString describes the discount using the inherited
 * amount.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util.ListDiff;

import java.util.HashSet;
import java.util.Set;

import modules.regman.impl.economy.LodgingCategoryDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel.DiscountFactoryTemplate;

public class LodgingCategoryDiscountFactoryTemplate extends
		DiscountFactoryTemplate<LodgingCategoryDiscountFactoryTemplate, LodgingCategoryDiscountFactory> {
	public Set<LodgingAlternativeTemplate> lodgingAlternatives;
	public Set<CategoryModelTemplate> categories;

	public LodgingCategoryDiscountFactoryTemplate(SuperModel supermodel, LodgingCategoryDiscountFactory df) {
		super(df);
		// Wrapped in a new HashSet so that later adds and removes act on this template's own set
		// rather than on the collection the lookup returned.
		lodgingAlternatives = new HashSet<LodgingAlternativeTemplate>(supermodel.lodgingAlternativeModel()
				.getLodgingAlternativeTemplatesByIds(df.getEntityIds()));
		categories = supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
	}

	public LodgingCategoryDiscountFactoryTemplate() {
		super(LodgingCategoryDiscountFactory.class);
	}

	@Override
	public void manifest(DiscountFactoryModel model, LodgingCategoryDiscountFactoryTemplate original) {
		// Both diffs feed the same factory id list, with removals running before additions for
		// each set.
		ListDiff<LodgingAlternativeTemplate> lodgingTypeDiff = model.listChanged(this, "lodgingAlternatives");
		for (LodgingAlternativeTemplate lat : lodgingTypeDiff.deleted) {
			factory.removeEntityId(lat.lodgingAlternative.getId());
		}
		for (LodgingAlternativeTemplate lat : lodgingTypeDiff.added) {
			factory.addEntityId(lat.lodgingAlternative.getId());
		}
		ListDiff<CategoryModelTemplate> categoryDiff = model.listChanged(this, "categories");
		for (CategoryModelTemplate lt : categoryDiff.deleted) {
			factory.removeEntityId(lt.category.getId());
		}
		for (CategoryModelTemplate lt : categoryDiff.added) {
			factory.addEntityId(lt.category.getId());
		}
	}

	@Override
	public String toString() {
		// Unlike the free-lodging and free-product descriptions, this one depends on amount, so
		// the label changes when the amount is edited.
		return LodgingCategoryDiscountFactory.describe(amount);
	}

	@Override
	public boolean addedCategory(SuperModel supermodel, CategoryModelTemplate template) {
		return addToTemplateCollectionIfAll(categories, template, supermodel.categoriesModel().getCurrent(true));
	}

	@Override
	public boolean removedCategory(SuperModel supermodel, CategoryModelTemplate template) {
		// Returns whether the template was in the set, as Set.remove does.
		return categories.remove(template);
	}

	@Override
	public boolean addedLodgingAlternative(SuperModel supermodel, LodgingAlternativeTemplate template) {
		return addToTemplateCollectionIfAll(lodgingAlternatives, template, supermodel.lodgingAlternativeModel()
				.getCurrent(true));
	}

	@Override
	public boolean removedLodgingAlternative(SuperModel supermodel, LodgingAlternativeTemplate template) {
		return lodgingAlternatives.remove(template);
	}
}
