/*
 * Edits the categories of the current edition and sub-cup and applies the effects of saving them
 * to registered teams. build loads one template per local category. manifest creates, updates or
 * removes the stored category field by field and records in updateTeamMoney the categories whose
 * team costs must be recalculated. doHandleManifestationChange then refreshes those costs and,
 * under the automatic standby strategy, moves teams between the standby list and the ready teams
 * when a team limit changed.
 */
package renterio.settings.dialog.models.regman;

import com.google.common.base.Predicate;

import common.ProgressListener;
import common.Util;
import common.context.Context;
import common.sort.Weight;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.team.StandbyList;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.EditionModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class CategoriesModel extends ObjectTemplateModel<CategoriesModel.CategoryModelTemplate>
{
	/**
	 * Categories whose team posts need their money recalculated after saving; manifest adds new
	 * categories and price changes, doHandleManifestationChange reads them.
	 */
	private Set<Category> updateTeamMoney = new HashSet<Category>();
	/**
	 * When true, raising a team limit under a team count strategy other than Registered also
	 * approves waiting teams; otherwise such a raise changes only the limit.
	 */
	public boolean shouldUpdateApprovedTeams;

	public static class CategoryModelTemplate extends ObjectTemplate
	{
		public LocalCategory category;

		public String shortName;

		@Validate(message = "Du måste ha ett namn på åldersklassen")
		public String name;

		public int age;

		public Category.Gender gender;

		public int teamLimit;

		public Price price;

		public boolean invitational;

		public int playerCount;

		public String color;

		public boolean full;

		public boolean lotCategory = false;

		public Category.AllowedAssociationTypes allowedAssociationTypes;
		
		public LocalCategoryImpl.CategoryType categoryType = LocalCategoryImpl.CategoryType.Complete;

        public CategoryModelTemplate(LocalCategory category)
		{
			this.category = category;
			shortName = category.getShortName();
			name = category.getName().get("name");
			age = category.getAge();
			gender = category.getGender();
			teamLimit = category.getTeamLimit();
			// Price bundles amount, no-VAT limit and VAT percentage into the single field that
			// manifest compares and writes with setPrice.
			price = new Price(category.getPrice(), category.getNoVatLimit(), category.getVatPercentage());
			allowedAssociationTypes = category.getAllowedAssociationTypes();
			invitational = category.isInvitational();
			playerCount = category.getPlayerCount();
			color = category.getColorString();
			full = category.isFull();
            // lotCategory is true only for GameSchedule categories, while categoryType keeps the
            // exact type.
            lotCategory = category.getCategoryType() == LocalCategoryImpl.CategoryType.GameSchedule;
            categoryType = category.getCategoryType();
        }

		/**
		 * Defaults for a category added in the dialog: mixed gender, association as allowed type
		 * and a zero price with zero VAT.
		 */
		public CategoryModelTemplate()
		{
			gender = Category.Gender.mixed;
			allowedAssociationTypes = Category.AllowedAssociationTypes.association;
			price = new Price(0.0, 0.0, 0);
		}
        @Override
        public String toString() {
            return name + "";
        }

		@Override
		public Weight getWeight()
		{
			// Weight built from gender, then age, then short name.
			return new Weight(gender, age, shortName);
		}
	}

    @Override
    public boolean allowRemove(CategoryModelTemplate t)
    {
        // A template without a category is not stored yet and can be removed; a stored one is kept
        // when its local type is GameSchedule or it has any registered team.
        if (t.category != null)
        {
            if(t.category.getLocal(subCup, edition).getCategoryType() == LocalCategoryImpl.CategoryType.GameSchedule)
                return false;
            if (t.category.getRegisteredTeamCount(supermodel.getForm(), false) > 0)
                return false;
        }
        return true;
    }

    private Cup cup;
	private Edition edition;
	private SubCup subCup;
    private SuperModel supermodel;

	public CategoriesModel(SuperModel superModel)
	{
		super(superModel, CategoryModelTemplate.class, new CategoryModelTemplate[0]);

        this.supermodel = superModel;
		cup = superModel.getCup();
		edition = superModel.getEdition();
		subCup = superModel.getSubCup();

	}

	public String getCategoriesTable()
	{
		// One line per current category: name, short name in brackets, age in years and price
		// formatted in the cup's default currency, separated by runs of spaces.
		String table = "";
		for (CategoryModelTemplate template : getCurrent(true))
		{
			table += template.name + "      (" + template.shortName + ")" + "     " + template.age + " år" + "      " +
			         common.T.moneyNice(template.price.amount, supermodel.getCup().getDefaultCurrency().getJavaCurrency()) +  "\n";
		}


		return table;
	}


    @Override
    protected void manifest(CategoryModelTemplate template, CategoryModelTemplate original, ObjectProgressListener pl)
	{
		if (template.removed)
		{
			// Unbinds the category, then every team post not already removed is removed and set to
			// APPROVED, and every division of the category is removed.
			template.category.unbind();
			PostCollection<TeamSubPostWrapper> posts = supermodel.getForm().getTeamSubForm().getTeamsForCategory(template.category);
			for (TeamSubPostWrapper twp : posts.without("removed"))
			{
				twp.remove();
				twp.setStatus(Revision.Status.APPROVED);
			}
			for (Division div : template.category.getDivisions())
			{
				div.remove();
			}
		} else
		{
			if(template.category == null)
			{
				// A new category is created for the cup, edition and sub-cup and its local view
				// kept; it joins updateTeamMoney so its team costs are computed after saving.
				Category category = CategoryImpl.create(cup, edition, subCup);
				template.category = category.getLocal(subCup, edition);
				updateTeamMoney.add(template.category);
			}

			LocalCategory c = template.category;

			// Each setter runs only for a field that differs from the original, so untouched
			// fields are not rewritten.
			if (isChanged(template, "name"))
				c.setName(template.name);
			if (isChanged(template, "shortName"))
				c.setShortName(template.shortName);
			if (isChanged(template, "age"))
			{
				c.setAge(template.age);
				// The player form settings model is told that this category's age changed.
				supermodel.model(PlayerFormSettingsModel.class).ageChangedFor(template.category);
            }
            
			if (isChanged(template, "gender"))
				c.setGender(template.gender);
			if (isChanged(template,"price"))
			{
				c.setPrice(template.price);
				updateTeamMoney.add(template.category);
			}
			if (isChanged(template,"teamLimit"))
				c.setTeamLimit(template.teamLimit);
			if (isChanged(template,"invitational"))
				c.setInvitational(template.invitational);
			if (isChanged(template,"playerCount"))
				c.setPlayerCount(template.playerCount);
			if (isChanged(template,"color"))
				c.setColor(template.color);
			if(isChanged(template,"full"))
				c.setFull(template.full);
			// categoryType is only written in a developer context; elsewhere edits to it are not
			// saved.
			if (Context.getContext().isDeveloperContext() && isChanged(template,"categoryType"))
				c.setCategoryType(template.categoryType);

			if (isChanged(template,"allowedAssociationTypes"))
				c.setAllowedAssociationTypes(template.allowedAssociationTypes);



		}
	}

	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<CategoryModelTemplate> manifestedTemplates)
	{
		// The first phase gathers team posts of every category in updateTeamMoney into a set, so a
		// post reached twice is updated once; the second phase updates each post's money wrapper.
		// Each phase reports its own progress.
		if (updateTeamMoney.size() > 0)
		{
			TeamSubFormImpl form = supermodel.getForm().getTeamSubForm();
			pl.begin(common.T.T("Förbereder uppdatering av kostnader"), "", updateTeamMoney.size());
			Set<TeamSubPostWrapper> tspws = new HashSet<TeamSubPostWrapper>();
			for (Category cat : updateTeamMoney)
			{
				tspws.addAll(form.getCategoryPosts(cat));
				pl.work(1);
			}
			pl.end(null);
			pl.begin(common.T.T("Uppdaterar priser"), "", tspws.size());
			for (TeamSubPostWrapper tspw : tspws)
			{
				tspw.getMoneyWrapper().update();
				pl.work(1);
			}
			pl.end(null);
		}

		// Standby handling needs a sub-cup and is skipped while the form's standbyStrategy or
		// teamCountStrategy has a pending change; the form model is built first so its current
		// template and change state can be read.
		if (supermodel.getSubCup() != null)
		{
			RegClubFormSettingsModel formModel = supermodel.model(RegClubFormSettingsModel.class);
			supermodel.buildModel(formModel);

			if (!formModel.isChanged("standbyStrategy") && !formModel.isChanged("teamCountStrategy"))
			{
				RegClubFormSettingsModel.RegClubFormSettingsTemplate formTemplate = Util.first(formModel.getCurrent());
				// Only the Automatic standby strategy moves teams between lists.
				if (formTemplate.standbyStrategy == RegClubForm.StandbyStrategy.Automatic)
				{
					pl.begin(common.T.T("Uppdaterar reservlistor"), "", manifestedTemplates.size());
					RegClubForm<?> form = supermodel.getForm();
					for (CategoryModelTemplate template : manifestedTemplates)
					{
						CategoryModelTemplate original = findOriginalTemplate(template);
						// Only templates with an original and a changed team limit are handled, so
						// new categories are skipped.
						if (original != null && template.teamLimit != original.teamLimit)
						{

							// A limit of 0 means no limit and becomes Integer.MAX_VALUE, so going
							// from 0 to 20 counts as a decrease.
							int originalLimit = original.teamLimit == 0 ? Integer.MAX_VALUE : original.teamLimit;
							int limit = template.teamLimit == 0 ? Integer.MAX_VALUE : template.teamLimit;

							int registeredCount = supermodel.getForm().getTeamCount(template.category, false);
							int approvedCount = supermodel.getForm().getTeamCount(template.category, true);
							int standbyCount = supermodel.getForm().getStandbyTeamCount(template.category);


							if (formTemplate.teamCountStrategy == RegClubForm.TeamCountStrategy.Registered)
							{
								if (limit > originalLimit)
								{
									// Under the Registered strategy, registered teams not on
									// standby are the ready ones.
									int readyTeamCount = registeredCount - standbyCount;
									// Example: limit raised from 8 to 10 with 12 registered and 4
									// on standby gives 8 ready, so min(10 - 8, 4) = 2 and the
									// first 2 teams leave the standby list.
									if (readyTeamCount < limit && standbyCount > 0)
									{
										int toApproveCount = Math.min(limit - readyTeamCount, standbyCount);

										StandbyList list = new StandbyList(form.getTeamSubForm(), template.category);
										list.removeNFirst(toApproveCount);
									}
								} else
								{
									int readyTeamCount = registeredCount - standbyCount;

									if (readyTeamCount > limit)
									{
										// Example: limit cut from 10 to 6 with 12 registered, 2 on
										// standby and 8 approved gives 10 ready, keptApprovedCount
										// = max(0, 8 - 6) = 2 and toStandbyCount = (10 - 6) - 2 =
										// 2.
										int keptApprovedCount = Math.max(0, approvedCount - limit);
										int toStandbyCount = (readyTeamCount - limit) - keptApprovedCount;

										// Candidates are posts that are not removed, not marked
										// manifest and not already on standby.
										PostCollection<TeamSubPostWrapper> toStandbyList = form.getTeamSubForm().getCategoryPosts(template.category)
												.without("removed").without("manifest")
												.filter(new Predicate<TeamSubPostWrapper>()
														{
															@Override
															public boolean apply(TeamSubPostWrapper tspw)
															{
																return !tspw.isStandby();
															}
														}
														)
												.sorted(new Comparator<TeamSubPostWrapper>()
												{
													// Posts with a standby index come first in
													// descending index order, then the rest by
													// registration date with the latest first, so the
													// most recently registered teams go to standby
													// first.
													@Override
													public int compare(TeamSubPostWrapper o1, TeamSubPostWrapper o2)
													{
														if (StandbyList.hasStandbyIndex(o1) && StandbyList.hasStandbyIndex(o2))
															return StandbyList.getStandbyIndex(o2).get() - StandbyList.getStandbyIndex(o1).get();
														if (StandbyList.hasStandbyIndex(o1))
															return -1;
														if (StandbyList.hasStandbyIndex(o2))
															return 1;
														return o2.getPost().getRegistrationDate().compareTo(o1.getPost().getRegistrationDate());
													}
												});

										StandbyList list = new StandbyList(form.getTeamSubForm(), template.category);
										// The first toStandbyCount posts of that order are put at
										// the front of the standby list.
										list.addAllFirst(toStandbyList.getWrappedList().subList(0, toStandbyCount));
									}
								}
							} else
							{
								if (limit > originalLimit)
								{
									// A raised limit approves teams here only when
									// shouldUpdateApprovedTeams is set; a lowered limit leaves
									// teams as they are.
									if (shouldUpdateApprovedTeams)
									{
										int extraCount = registeredCount - approvedCount;
										if (approvedCount < limit && extraCount > 0)
										{
											// Example: limit raised to 10 with 7 of 12 registered
											// teams approved gives min(5, 3) = 3, so the first 3
											// teams of the standby list are approved and
											// manifested at once.
											int toApproveCount = Math.min(extraCount, limit - approvedCount);

											StandbyList list = new StandbyList(form.getTeamSubForm(), template.category);
											List<TeamSubPostWrapper> teams = list.getTeams().getWrappedList();

											for (TeamSubPostWrapper tspw : teams.subList(0, toApproveCount))
											{
												tspw.setStatus(Revision.Status.APPROVED);
												tspw.manifest();
											}
										}
									}
								}
							}

						}
						// Progress advances once per manifested template, whether or not its limit
						// changed.
						pl.work(1);
					}
					pl.end(null);
				}
			}
		}
	}


	@Override
	public void build(SuperModel supermodel)
	{
		// Without an edition there is nothing to load and the model stays empty.
		if (supermodel.getEdition() != null)
		{
			for (LocalCategory c : TournamentImpl.get(supermodel.getEdition(), supermodel.getSubCup()).getAllCategories())
				add(new CategoryModelTemplate(c));
		}
	}

	@Override
	public void register(SuperModel supermodel)
	{
		supermodel.register(this, supermodel.model(CupModel.class));
		supermodel.register(this, supermodel.model(EditionModel.class));
	}

	/**
	 * Keeps current templates whose category is in the given collection; unsaved templates have a
	 * null category.
	 */
	public Set<CategoryModelTemplate> getCategoryTemplates(Collection<? extends Category> categories)
	{
		Set<CategoryModelTemplate> categoryTemplates = new HashSet<CategoryModelTemplate>();

		for (CategoryModelTemplate categoryTemplate : getCurrent(true))
			if (categories.contains(categoryTemplate.category))
				categoryTemplates.add(categoryTemplate);

		return categoryTemplates;
	}
	
	/**
	 * Templates without a stored category have no id and are skipped.
	 */
	public Set<CategoryModelTemplate> getCategoryTemplatesByIds(Collection<Integer> categoryIds)
	{
		Set<CategoryModelTemplate> categoryTemplates = new HashSet<CategoryModelTemplate>();

		for (CategoryModelTemplate categoryTemplate : getCurrent(true)) {
			if ((categoryTemplate.category != null) && categoryIds.contains(categoryTemplate.category.getId())){
				categoryTemplates.add(categoryTemplate);
			}
		}

		return categoryTemplates;
	}
	
	/**
	 * Returns the first current template for the category, or null; category must not be null, as
	 * equals is called on it.
	 */
	public CategoryModelTemplate getCategoryTemplates(Category category)
	{
		for (CategoryModelTemplate categoryTemplate : getCurrent(true))
			if (category.equals(categoryTemplate.category))
				return categoryTemplate;

		return null;
	}

    public void upgradeCategoriesWithOneYear(){
        for(CategoryModelTemplate cmt : getCurrent(true))
        {

        }
    }

}
