/*
 * Edits the referee review settings of the current edition. build wraps each stored settings
 * entity in a template, and manifest removes it, creates it, or calls only the setters whose
 * fields isChanged reports. Categories are held as templates of the categories model and converted
 * back to category entities on write. register ties this model to the categories model, and
 * getTemplate lets other models find the template that wraps a stored entity.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeReview;
import modules.referee.iface.RefereeReviewSettings;
import modules.referee.impl.RefereeReviewSettingsImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class RefereeReviewSettingsModel extends ObjectTemplateModel<RefereeReviewSettingsModel.RefereeReviewSettingsTemplate>
{
	public static class RefereeReviewSettingsTemplate extends ObjectTemplate
	{
		public RefereeReviewSettings settings;
		public String name;
		public List<Referee.RefereePositions> positions = new ArrayList<>();
		public List<CategoriesModel.CategoryModelTemplate> categories = new ArrayList<>();
		public RefereeReview.RefereeReviewScale pointScale;
		public boolean registerCards;

		/**
		 * Categories are resolved through the supermodel's categories model and copied into a new
		 * list; positions take the list the settings return.
		 */
		public RefereeReviewSettingsTemplate(RefereeReviewSettings team, SuperModel supermodel)
		{
			this.settings = team;
			this.name = team.getNameString();
			this.categories = new ArrayList<>(supermodel.categoriesModel().getCategoryTemplates(team.getCategories()));
			this.positions = team.getPositions();
			this.pointScale = team.getPointScale();
			this.registerCards = team.shouldRegisterCards();
		}

		public RefereeReviewSettingsTemplate()
		{
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private Cup cup;
	private Edition edition;

	public RefereeReviewSettingsModel(SuperModel superModel)
	{
		super(superModel, RefereeReviewSettingsTemplate.class, new RefereeReviewSettingsTemplate[]
		{});
		cup = superModel.getCup();
		edition = superModel.getEdition();
	}

	@Override
	protected void manifest(RefereeReviewSettingsTemplate template, RefereeReviewSettingsTemplate original, ObjectProgressListener pl)
	{
		if (template.removed)
		{
			if (template.settings != null)
				template.settings.remove();
		}
		else
		{
			// A template without stored settings is new, so the entity is created for the edition
			// before any field is written.
			if (template.settings == null)
				template.settings = EntityFactory.construct(RefereeReviewSettingsImpl.class, edition);

			if (isChanged(template, "name"))
				template.settings.setName(template.name);
			
			if (isChanged(template, "pointScale"))
				template.settings.setPointScale(template.pointScale);

			// When changed, the whole category list is replaced in one call rather than applied as
			// a difference; each template is mapped to its category entity, so templates for A and
			// B become the categories A and B.
			if (isChanged(template, "categories"))
			{
				template.settings.setCategories(Util.convertList(template.categories, new Util.Converter<CategoriesModel.CategoryModelTemplate, Category>()
				{

					@Override
					public Category convert(CategoriesModel.CategoryModelTemplate s)
					{
						return s.category;
					}
				}));
			}
			
			if (isChanged(template, "positions"))
				template.settings.setPositions(template.positions);

			if (isChanged(template, "registerCards"))
				template.settings.setRegisterCards(template.registerCards);

		}
	}

	/**
	 * The body is empty, so this model does nothing extra after its templates are manifested.
	 */
	@Override
	protected void doHandleManifestationChange(ProgressListener pl, Set<RefereeReviewSettingsTemplate> manifestedTemplates)
	{
	}

	@Override
	public void build(SuperModel supermodel)
	{
		List<RefereeReviewSettings> settings = RefereeReviewSettingsImpl.getSettings(edition);
		for (RefereeReviewSettings setting : settings)
		{
			add(new RefereeReviewSettingsTemplate(setting, supermodel));
		}
	}

	@Override
	public void register(SuperModel supermodel)
	{
		// Registers the categories model with no change listener, unlike models that adjust their
		// sets when categories change.
		supermodel.register(this, supermodel.categoriesModel());
	}

	/**
	 * Searches the current templates in order, matching by Util.equals on the wrapped entity;
	 * returns null when no template matches.
	 */
	public RefereeReviewSettingsTemplate getTemplate(RefereeReviewSettings setting)
	{
		for (RefereeReviewSettingsTemplate template : getCurrent())
		{
			if (Util.equals(setting, template.settings))
				return template;
		}

		return null;
	}

}
