/*
 * Edits a first-teams discount: its team limit, per-category and per-club flags, percentual flag,
 * per-club limit, manifesting flag and a set of categories that the factory stores as entity ids.
 * The constructor copies all of these from the factory, and manifest writes back only the fields
 * the model reports as changed, then applies the category additions and removals. Through the
 * category hooks the selection follows the categories model, so a removed category leaves the set
 * and a new one joins it only when every other category was already chosen.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Set;

import modules.regman.impl.economy.FirstTeamsDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

public class FirstTeamsDiscountFactoryTemplate extends
		DiscountFactoryModel.DiscountFactoryTemplate<FirstTeamsDiscountFactoryTemplate, FirstTeamsDiscountFactory> {

	public Set<CategoriesModel.CategoryModelTemplate> categories;
	private int teamLimit;
	private boolean isOnlyPerCategory;
	private boolean isOnlyPerClub;
	private boolean percentual;
	private int perClubLimit;
	private boolean isManifesting;

	public FirstTeamsDiscountFactoryTemplate(SuperModel supermodel, FirstTeamsDiscountFactory df) {
		super(df);
		this.teamLimit = df.getTeamLimit();
		this.isOnlyPerCategory = df.isOnlyPerCategory();
		this.isOnlyPerClub = df.isOnlyPerClub();
		this.percentual = df.isPercentual();
		this.perClubLimit = df.getPerClubLimit();
		this.isManifesting = df.isManfesting();
		this.categories = supermodel.categoriesModel().getCategoryTemplatesByIds(df.getEntityIds());
	}

	public FirstTeamsDiscountFactoryTemplate() {
		super(FirstTeamsDiscountFactory.class);
	}


	@Override
	public void manifest(final DiscountFactoryModel model,
			FirstTeamsDiscountFactoryTemplate original) {
		if(model.isChanged(this, "teamLimit")) {
			factory.setTeamLimit(this.teamLimit);
		}
		if(model.isChanged(this, "isOnlyPerCategory")) {
			factory.setOnlyPerCategory(this.isOnlyPerCategory);
		}
		if(model.isChanged(this, "isOnlyPerClub")) {
			factory.setOnlyPerClub(this.isOnlyPerClub);
		}
		if(model.isChanged(this, "percentual")) {
			factory.setPercentual(this.percentual);
		}
		if(model.isChanged(this, "isManifesting")) {
			factory.setManifesting(this.isManifesting);
		}
		if(model.isChanged(this, "perClubLimit")) {
			factory.setPerClubLimit(this.perClubLimit);
		}
		Util.ListDiff<CategoriesModel.CategoryModelTemplate> diff = model.listChanged(this, "categories");
		for(CategoriesModel.CategoryModelTemplate lt : diff.deleted) {
			// A category template maps to the factory's entity id through its category entity,
			// matching how the constructor resolved the ids into templates.
			factory.removeEntityId(lt.category.getId());
		}
		for(CategoriesModel.CategoryModelTemplate lt : diff.added) {
			factory.addEntityId(lt.category.getId());
		}
	}
	
	@Override
	public String toString() {
		return FirstTeamsDiscountFactory.describe(teamLimit, amount, percentual);
	}
	
	@Override
	public boolean addedCategory(SuperModel supermodel,
			CategoriesModel.CategoryModelTemplate template) {
		// A new category joins the selection only if every other category was already selected, so
		// a discount that covers all categories keeps covering all of them and a partial selection
		// stays unchanged.
		return addToTemplateCollectionIfAll(categories, template, supermodel.categoriesModel().getCurrent(true));
	}
	
	@Override
	public boolean removedCategory(SuperModel supermodel,
			CategoriesModel.CategoryModelTemplate template) {
		// Returns true only if the removed category was part of the selection, so only then is
		// this template reported as changed.
		return categories.remove(template);
	}

}
