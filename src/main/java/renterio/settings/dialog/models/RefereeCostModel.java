/*
 * Edits the referee cost entries of the current edition and sub-cup. build turns each stored cost
 * into a template whose stage, category, lodging alternative and license sets hold templates of
 * the other models, resolved through the supermodel. manifest writes a template back by removing,
 * creating or patching the stored cost: scalar fields are written only when changed, and sets are
 * written as their added and deleted entries. register listens to the stage, category, license and
 * lodging alternative models. Removals drop the entry from costs, and additions extend only the
 * costs that already held every other current entry.
 */
package renterio.settings.dialog.models;

import common.Util;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeCost;
import modules.referee.impl.RefereeCostImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.RefereeLicensesModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class RefereeCostModel extends ObjectTemplateModel<RefereeCostModel.RefereeCostTemplate>
{
	/**
	 * Kept so that manifest can reach the edition and sub-cup when it constructs a new cost.
	 */
	private SuperModel supermodel;

	public static class RefereeCostTemplate extends ObjectTemplate
	{
		public RefereeCost refereeCost;
		public RefereeCost.Modes mode;
		public Referee.RefereePositions refereePosition;
		/**
		 * The stored cost is cast to int when read, so any fractional part is dropped.
		 */
		public int cost;

		/**
		 * These sets hold templates, not entities, so the listeners in register can match and edit
		 * them by template, and manifest maps them back to entities.
		 */
		public Set<StagesModel.StageModelTemplate> stages;
		public Set<CategoriesModel.CategoryModelTemplate> categories;

		public Set<LodgingAlternativesModel.LodgingAlternativeTemplate> lodgingAlternatives;
		public Set<RefereeLicensesModel.RefereeLicenseTemplate> licenses;

		public RefereeCostTemplate()
		{

		}

		public RefereeCostTemplate(RefereeCost refereeCost, SuperModel supermodel)
		{
			this.refereeCost = refereeCost;
			this.mode = refereeCost.getMode();
			this.refereePosition = refereeCost.getRefereePosition();
			this.cost = (int) refereeCost.getCost();

			this.stages = supermodel.model(StagesModel.class).getStageTemplates(refereeCost.getStages());
			this.categories = supermodel.model(CategoriesModel.class).getCategoryTemplates(refereeCost.getCategories());
			this.lodgingAlternatives = supermodel.model(LodgingAlternativesModel.class).getLodgingAlternativeTemplates(refereeCost.getLodgingAlternatives());
			this.licenses = supermodel.model(RefereeLicensesModel.class).getLicenseTemplates(refereeCost.getLicenses());
		}

		/**
		 * Puts the base entry first in sorting; every other mode keeps the default weight.
		 */
		@Override
		public Weight getWeight()
		{
			if (mode == RefereeCost.Modes.base)
				return Weight.FIRST;

			return super.getWeight();
		}

		@Override
		public String toString()
		{
			return cost + " ";
		}

	}

	public RefereeCostModel(SuperModel superModel)
	{
		super(superModel, RefereeCostTemplate.class, new RefereeCostTemplate[]
		{});
		this.supermodel = superModel;
	}

	/**
	 * The base entry can never be removed; an entry in any other mode can.
	 */
	@Override
	public boolean allowRemove(RefereeCostTemplate object)
	{
		return object.mode != RefereeCost.Modes.base;
	}

	/**
	 * Called once per field; for a base entry the field name is compared with equals, so it must
	 * not be null there.
	 */
	@Override
	public boolean isEnabled(RefereeCostTemplate object, String field)
	{
		// Only the cost of the base entry may be edited
		if (object.mode == RefereeCost.Modes.base)
			return field.equals("cost");

		return true;
	}

	@Override
	public void manifest(RefereeCostTemplate template, RefereeCostTemplate original, ObjectProgressListener pl)
	{
		if (template.removed)
		{
			if (template.refereeCost != null)
				template.refereeCost.remove();
		}
		else
		{
			// A new template gets a fresh cost tied to the edition and sub-cup before any field is
			// applied, so the setters below always have an entity to write to.
			if (template.refereeCost == null)
				template.refereeCost = EntityFactory.construct(RefereeCostImpl.class, supermodel.getEdition(), supermodel.getSubCup());

			// Each scalar is written only when isChanged reports it, so untouched fields stay as
			// stored.
			if (isChanged(template, "cost"))
				template.refereeCost.setCost(template.cost);

			if (isChanged(template, "mode"))
				template.refereeCost.setMode(template.mode);

			if (isChanged(template, "refereePosition"))
				template.refereeCost.setRefereePosition(template.refereePosition);

			// Sets are applied as differences, not replaced. For example, if the diff reports
			// category A deleted and C added, the code calls removeCategory(A) and addCategory(C)
			// and leaves the other categories alone.
			Util.ListDiff<CategoriesModel.CategoryModelTemplate> catdiff = listChanged(template, "categories");
			for (CategoriesModel.CategoryModelTemplate t : catdiff.deleted)
				template.refereeCost.removeCategory(t.category);

			for (CategoriesModel.CategoryModelTemplate t : catdiff.added)
				template.refereeCost.addCategory(t.category);

			Util.ListDiff<StagesModel.StageModelTemplate> stagediff = listChanged(template, "stages");
			for (StagesModel.StageModelTemplate t : stagediff.added)
				template.refereeCost.addStage(t.stage);

			for (StagesModel.StageModelTemplate t : stagediff.deleted)
				template.refereeCost.removeStage(t.stage);

			Util.ListDiff<LodgingAlternativesModel.LodgingAlternativeTemplate> ladiff = listChanged(template, "lodgingAlternatives");
			// A null member is passed on as null instead of being dereferenced, so it can be added
			// or removed like any other entry.
			for (LodgingAlternativesModel.LodgingAlternativeTemplate t : ladiff.added)
			{
				if (t == null)
					template.refereeCost.addLodgingAlternative(null);
				else
					template.refereeCost.addLodgingAlternative(t.lodgingAlternative);
			}

			for (LodgingAlternativesModel.LodgingAlternativeTemplate t : ladiff.deleted)
			{
				if (t == null)
					template.refereeCost.removeLodgingAlternative(null);
				else
					template.refereeCost.removeLodgingAlternative(t.lodgingAlternative);
			}

			Util.ListDiff<RefereeLicensesModel.RefereeLicenseTemplate> licdiff = listChanged(template, "licenses");
			// Licenses follow the same null-tolerant pattern as lodging alternatives.
			for (RefereeLicensesModel.RefereeLicenseTemplate t : licdiff.added)
			{
				if (t == null)
					template.refereeCost.addLicense(null);
				else
					template.refereeCost.addLicense(t.license);

			}

			for (RefereeLicensesModel.RefereeLicenseTemplate t : licdiff.deleted)
			{
				if (t == null)
					template.refereeCost.removeLicense(null);
				else
					template.refereeCost.removeLicense(t.license);
			}

		}
	}

	@Override
	public void build(SuperModel supermodel)
	{
		// Loads only the costs stored for this edition and sub-cup.
		List<RefereeCost> costs = RefereeCostImpl.getByEditionAndSubcup(supermodel.getEdition(), supermodel.getSubCup());

		for (RefereeCost cost : costs)
			add(new RefereeCostTemplate(cost, supermodel));
	}

	@Override
	public void register(SuperModel supermodel)
	{
		supermodel.register(this, supermodel.stagesModel(), new ModelChangeAdapter<StagesModel.StageModelTemplate>()
		{
			@Override
			@SuperModel.ForceBuild
			public void removed(StagesModel.StageModelTemplate template)
			{
				// Set.remove returns whether the stage was present, so only the costs that
				// actually held it are reported.
				Collection<RefereeCostTemplate> changed = new HashSet<>();
				for (RefereeCostTemplate rct : current)
				{
					if (rct.stages.remove(template))
						changed.add(rct);
				}

				handleChange(changed);
			}

			@Override
			@SuperModel.ForceBuild
			public void added(StagesModel.StageModelTemplate template)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				// Costs that already cover every other stage also get the new one
				List<StagesModel.StageModelTemplate> stages = new ArrayList<>(supermodel.stagesModel().getCurrent(true));
				// The new stage is taken out of the list, so the test asks whether a cost covered
				// every stage that already existed. With stages S1, S2 and a new S3, a cost
				// holding S1 and S2 gains S3, and one holding only S1 does not. A cost with an
				// empty set gains S3 only when no other stage exists.
				stages.remove(template);

				for (RefereeCostTemplate rct : current)
				{
					if (rct.stages.containsAll(stages))
					{
						rct.stages.add(template);
						changed.add(rct);
					}
				}

				handleChange(changed);
			}
		});

		supermodel.register(this, supermodel.categoriesModel(), new ModelChangeAdapter<CategoriesModel.CategoryModelTemplate>()
		{
			@Override
			@SuperModel.ForceBuild
			public void removed(CategoriesModel.CategoryModelTemplate template)
			{
				// Every cost is collected here, whether or not it held the category.
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				for (RefereeCostTemplate rct : current)
				{
					rct.categories.remove(template);
					changed.add(rct);
				}

				handleChange(changed);
			}

			@Override
			@SuperModel.ForceBuild
			public void added(CategoriesModel.CategoryModelTemplate template)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				List<CategoriesModel.CategoryModelTemplate> categories = new ArrayList<>(supermodel.categoriesModel().getCurrent(true));
				categories.remove(template);

				for (RefereeCostTemplate rct : current)
				{
					// Same covering rule: a cost gains the new category only if it already held
					// every other current category.
					if (rct.categories.containsAll(categories))
					{
						rct.categories.add(template);
						changed.add(rct);
					}
				}

				handleChange(changed);
			}
		});

		supermodel.register(this, supermodel.categoriesModel(), new ModelChangeAdapter<CategoriesModel.CategoryModelTemplate>()
		{
			@Override
			@SuperModel.ForceBuild
			public void removed(CategoriesModel.CategoryModelTemplate template)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				for (RefereeCostTemplate rct : current)
				{
					rct.categories.remove(template);
					changed.add(rct);
				}

				handleChange(changed);
			}

			@Override
			@SuperModel.ForceBuild
			public void added(CategoriesModel.CategoryModelTemplate template)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				List<CategoriesModel.CategoryModelTemplate> categories = new ArrayList<>(supermodel.categoriesModel().getCurrent(true));
				categories.remove(template);

				for (RefereeCostTemplate rct : current)
				{
					if (rct.categories.containsAll(categories))
					{
						rct.categories.add(template);
						changed.add(rct);
					}
				}

				handleChange(changed);
			}
		});

		// The license model is looked up by class through the supermodel; its callbacks follow the
		// category pattern.
		supermodel.register(this, supermodel.model(RefereeLicensesModel.class), new ModelChangeAdapter<RefereeLicensesModel.RefereeLicenseTemplate>()
		{
			@Override
			@SuperModel.ForceBuild
			public void removed(RefereeLicensesModel.RefereeLicenseTemplate template)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				for (RefereeCostTemplate rct : current)
				{
					rct.licenses.remove(template);
					changed.add(rct);
				}

				handleChange(changed);
			}

			@Override
			@SuperModel.ForceBuild
			public void added(RefereeLicensesModel.RefereeLicenseTemplate template)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				List<RefereeLicensesModel.RefereeLicenseTemplate> licenses = new ArrayList<>(supermodel.model(RefereeLicensesModel.class).getCurrent(true));
				licenses.remove(template);

				for (RefereeCostTemplate rct : current)
				{
					if (rct.licenses.containsAll(licenses))
					{
						rct.licenses.add(template);
						changed.add(rct);
					}
				}

				handleChange(changed);
			}
		});

		supermodel.register(this, supermodel.lodgingAlternativeModel(), new ModelChangeAdapter<LodgingAlternativesModel.LodgingAlternativeTemplate>()
		{
			@Override
			@SuperModel.ForceBuild
			public void removed(LodgingAlternativesModel.LodgingAlternativeTemplate template)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				for (RefereeCostTemplate rct : current)
				{
					rct.lodgingAlternatives.remove(template);
					changed.add(rct);
				}

				handleChange(changed);
			}

			@Override
			@SuperModel.ForceBuild
			public void changed(Collection<? extends LodgingAlternativesModel.LodgingAlternativeTemplate> objects)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				// Alternatives no longer offered to referees are dropped from all costs
				for (LodgingAlternativesModel.LodgingAlternativeTemplate object : objects)
				{
					// Only the isForReferees flag is checked. Once any edited alternative has it
					// cleared, every cost is reported as changed.
					if (!object.isForReferees)
					{
						for (RefereeCostTemplate rct : current)
						{
							rct.lodgingAlternatives.remove(object);
							changed.add(rct);
						}
					}
				}

				handleChange(changed);
			}

			@Override
			@SuperModel.ForceBuild
			public void added(LodgingAlternativesModel.LodgingAlternativeTemplate template)
			{
				Collection<RefereeCostTemplate> changed = new HashSet<>();

				// Same covering rule: a cost gains the new alternative only if it already held
				// every other current alternative.
				List<LodgingAlternativesModel.LodgingAlternativeTemplate> alts = new ArrayList<>(supermodel.lodgingAlternativeModel().getCurrent(true));
				alts.remove(template);

				for (RefereeCostTemplate rct : current)
				{
					if (rct.lodgingAlternatives.containsAll(alts))
					{
						rct.lodgingAlternatives.add(template);
						changed.add(rct);
					}
				}

				handleChange(changed);
			}
		});
	}

}
