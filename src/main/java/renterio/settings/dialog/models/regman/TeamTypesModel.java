/*
 * Edits the team types of the supermodel's edition as templates and writes them back. build wraps
 * each existing team type in a template with its localized texts, categories, lodging settings and
 * limits, taking category, lodging-alternative and booking-group templates from sibling models.
 * manifest applies to the entity only the fields that differ from the original, creating the
 * entity first when the template is new or removing it when the template is marked removed, and
 * records team types whose primary lodging alternative changed. doHandleManifestationChange then
 * refreshes lodging on the matching teams of the club form. Listeners registered with three
 * sibling models keep the template sets in step when categories, lodging alternatives or booking
 * groups are added or removed.
 */
package renterio.settings.dialog.models.regman;

import common.ProgressListener;
import common.Util;
import common.context.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.lodging.iface.LodgingType;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.TeamType;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupAlternativeModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class TeamTypesModel extends ObjectTemplateModel<TeamTypesModel.TeamTypeTemplate> 
{

	/**
	 * Editable snapshot of one team type. The entity constructor copies everything from an
	 * existing TeamType, while the no-arg constructor yields an empty template whose teamType
	 * stays null until manifest creates the entity.
	 */
	public static class TeamTypeTemplate extends ObjectTemplate
	{
		public TeamType teamType;
		/**
		 * The validation predicate demands a name in the cup's default language, which manifest
		 * passes to TeamTypeImpl.construct when it creates a new team type.
		 */
		@Validate(message="Du måste ange ett namn på lagtypen i cupens standardspråk", predicate=HasDefaultLanguagePredicate.class) public Map<Language, String> name=new HashMap<Language, String>();
		public Map<Language, String> description=new HashMap<Language, String>();
		public Map<Language, String> tos=new HashMap<Language, String>();
		public Set<CategoriesModel.CategoryModelTemplate> categories=new HashSet<CategoriesModel.CategoryModelTemplate>();
		public LodgingType primaryLodgingType;
		public LodgingAlternativesModel.LodgingAlternativeTemplate primaryLodgingAlternative;
		public boolean autobook;
		public int maxTeams;
		/**
		 * Holds lodging-alternative templates and booking-group templates side by side; the
		 * constructor fills it from both sibling models.
		 */
		public Set<LodgingAlternativesModel.ParentLodgingAlternativeTemplate> availableLodgingAlternatives=new HashSet<LodgingAlternativesModel.ParentLodgingAlternativeTemplate>();
		public boolean requireLodgingAlternatives;
		public Set<LodgingAlternativesModel.ParentLodgingAlternativeTemplate> requiredLodgingAlternatives=new HashSet<LodgingAlternativesModel.ParentLodgingAlternativeTemplate>();
		@OrderableRank public int rank;

		public TeamTypeTemplate(TeamType type, SuperModel supermodel)
		{
			this.teamType=type;
			
			EntityDescriptionWrapper edw=new EntityDescriptionWrapper(type);
			
			name=edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeName);
			description=edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeDescription);
			tos=edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeTOS);

			// Stored as the categories model's own template objects, which are what register's
			// listeners add or remove and what manifest's category diff works on.
			this.categories=supermodel.categoriesModel().getCategoryTemplates(type.getCategories());
			this.primaryLodgingType=type.getPrimaryLodgingType();
			this.primaryLodgingAlternative=supermodel.lodgingAlternativeModel().getLodgingAlternativeTemplate(type.getPrimaryLodgingAlternative());
			this.autobook=type.shouldAutoBook();
			this.maxTeams=type.getMaxTeams();
			this.rank=type.getRank();

			this.requireLodgingAlternatives=type.shouldRequireLodgingAlternatives();
			
			// Each lodging set is filled by two lookups over the same entity list, one against
			// plain lodging alternatives and one against booking groups.
			this.requiredLodgingAlternatives.addAll(supermodel.lodgingAlternativeModel().getLodgingAlternativeTemplates(type.getRequiredLodgingAlternatives()));
			this.requiredLodgingAlternatives.addAll(supermodel.model(BookingGroupAlternativeModel.class).getBookingGroupTemplates(type.getRequiredLodgingAlternatives()));

			// LodgingAlternativeImpl.get(type) supplies the alternatives this team type is
			// available on, and manifest writes this relation back from the alternative's side
			// through addTeamType and removeTeamType.
			this.availableLodgingAlternatives.addAll(supermodel.lodgingAlternativeModel().getLodgingAlternativeTemplates(LodgingAlternativeImpl.get(type)));
			this.availableLodgingAlternatives.addAll(supermodel.model(BookingGroupAlternativeModel.class).getBookingGroupTemplates(LodgingAlternativeImpl.get(type)));
		}
		
		public TeamTypeTemplate()
		{
		}
		
		@Override
		public String toString() 
		{
			// Returns null when the name map has no entry for the cup's default language.
			return this.name.get(Context.getContext().getCup().getDefaultLanguage());
		};
	}

	private SuperModel supermodel;
	private Cup cup;
	private Edition edition;
	
	public TeamTypesModel(SuperModel superModel) {
		super(superModel, TeamTypeTemplate.class);
		this.supermodel=superModel;
		this.cup=superModel.getCup();
		this.edition=superModel.getEdition();
	}

	/**
	 * Team types whose primary lodging alternative changed during manifest, mapped to the previous
	 * alternative. The value is null when the template was new or had no alternative.
	 * doHandleManifestationChange reads only the keys.
	 */
	private Map<TeamType, LodgingAlternative> changedTeamTypesOldLodgingAlternatives=new HashMap<TeamType, LodgingAlternative>();
	@Override
	protected void manifest(TeamTypeTemplate template, TeamTypeTemplate original, ObjectProgressListener pl) {
		if (template.removed)
		{
			template.teamType.remove();
		}
		else
		{
			// A new template has no entity yet. One is built from the edition id and the
			// default-language name before any setter below runs, because every setter needs
			// template.teamType.
			if (template.teamType==null)
			{
				Language lang=cup.getDefaultLanguage();
				template.teamType=TeamTypeImpl.construct(edition.getId(), template.name.get(lang));
			}

			if (isChanged(template, "primaryLodgingType"))
			{
				template.teamType.setPrimaryLodgingType(template.primaryLodgingType);
			}
			if (isChanged(template, "primaryLodgingAlternative"))
			{
				LodgingAlternative alt=null;
				if (template.primaryLodgingAlternative!=null)
					alt=template.primaryLodgingAlternative.lodgingAlternative;
				template.teamType.setPrimaryLodgingAlternative(alt);
				
				// The previous alternative comes from original, which is null for a new template,
				// so null is recorded in that case.
				LodgingAlternative oldalt=null;
				if (original!=null && original.primaryLodgingAlternative!=null)
					oldalt=original.primaryLodgingAlternative.lodgingAlternative;
				this.changedTeamTypesOldLodgingAlternatives.put(template.teamType, oldalt);
			}
			if (isChanged(template, "rank"))
			{
				template.teamType.setRank(template.rank);
			}
			if (isChanged(template, "name"))
			{
				EntityDescriptionWrapper edw=new EntityDescriptionWrapper(template.teamType);
				edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeName, template.name);
			}
			if (isChanged(template, "description"))
			{
				EntityDescriptionWrapper edw=new EntityDescriptionWrapper(template.teamType);
				edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeDescription, template.description);
			}
			if (isChanged(template, "tos"))
			{
				EntityDescriptionWrapper edw=new EntityDescriptionWrapper(template.teamType);
				edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeTOS, template.tos);
			}
			
			// Available alternatives are linked from the alternative's side, deletions first and
			// then additions. Required alternatives below go through setLodgingAlternativeRequired
			// on the team type instead.
			Util.ListDiff<LodgingAlternativesModel.ParentLodgingAlternativeTemplate> availdiff=listChanged(template, "availableLodgingAlternatives");
			for (LodgingAlternativesModel.ParentLodgingAlternativeTemplate t : availdiff.deleted)
				t.lodgingAlternative.removeTeamType(template.teamType);
			for (LodgingAlternativesModel.ParentLodgingAlternativeTemplate t : availdiff.added)
				t.lodgingAlternative.addTeamType(template.teamType);
			
			if (isChanged(template, "requireLodgingAlternatives"))
			{
				template.teamType.setRequireLodgingAlternatives(template.requireLodgingAlternatives);
			}

			if (isChanged(template, "autobook"))
			{
				template.teamType.setAutoBook(template.autobook);
			}
			if (isChanged(template, "maxTeams"))
			{
				template.teamType.setMaxTeams(template.maxTeams);
			}
			
			Util.ListDiff<LodgingAlternativesModel.ParentLodgingAlternativeTemplate> reqdiff=listChanged(template, "requiredLodgingAlternatives");
			for (LodgingAlternativesModel.ParentLodgingAlternativeTemplate t : reqdiff.added)
				template.teamType.setLodgingAlternativeRequired(t.lodgingAlternative, true);
			for (LodgingAlternativesModel.ParentLodgingAlternativeTemplate t : reqdiff.deleted)
				template.teamType.setLodgingAlternativeRequired(t.lodgingAlternative, false);

			// Categories are diffed the same way, adding and removing the underlying category
			// entities on the team type.
			Util.ListDiff<CategoriesModel.CategoryModelTemplate> catdiff=listChanged(template, "categories");
			for (CategoriesModel.CategoryModelTemplate t : catdiff.added)
				template.teamType.addCategory(t.category);
			for (CategoriesModel.CategoryModelTemplate t : catdiff.deleted)
				template.teamType.removeCategory(t.category);
		}
	}

	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<TeamTypeTemplate> manifestedTemplates)
	{
		if (!changedTeamTypesOldLodgingAlternatives.isEmpty())
		{
			pl.begin(common.T.T("Uppdaterar lagen enligt lagtypernas inställningar"), "", 1);
			RegClubForm<?> form=RegClubFormImpl.getForm(edition, supermodel.getSubCup());
			PostCollection<TeamSubPostWrapper> teams=form.getTeamSubForm().getFormPosts().where("manifest");
			pl.work(1);
			pl.end(null);
			
			pl.begin(common.T.T("Uppdaterar lagen enligt lagtypernas inställningar"), "", teams.size());
			for (TeamSubPostWrapper tspw : teams)
			{
				// Only teams whose team type is a key in the map are refreshed, but every team
				// still advances the progress count.
				if (this.changedTeamTypesOldLodgingAlternatives.containsKey(tspw.getTeamType()))
					tspw.refreshTeamTypeLodging();
				
				pl.work(1);
			}
			pl.end(null);
		}
	}
	
	@Override
	public void build(SuperModel supermodel) {
		// One template is added for each team type of the supermodel's edition.
		for (TeamType teamType : TeamTypeImpl.getAll(supermodel.getEdition()))
		{
			add(new TeamTypeTemplate(teamType, supermodel));
		}
	}

	@Override
	public void register(final SuperModel supermodel) {
		supermodel.register(this, supermodel.categoriesModel(), new ModelChangeAdapter<CategoriesModel.CategoryModelTemplate>() {
			@Override
			@SuperModel.ForceBuild
			public void removed(CategoriesModel.CategoryModelTemplate template) {
				Collection<TeamTypeTemplate> changed=new HashSet<TeamTypeTemplate>();
				for (TeamTypeTemplate teamTypeTemplate : current) {
					teamTypeTemplate.categories.remove(template);
					changed.add(teamTypeTemplate);
				}
				handleChange(changed);
			}
			@Override
			@SuperModel.ForceBuild
			public void added(CategoriesModel.CategoryModelTemplate template) {
				// Ensure that any template set to "all" while this template gets added gets this template added too.
				Collection<TeamTypeTemplate> changed=new HashSet<TeamTypeTemplate>();
				// The new category goes to any team type that already held all the others. For
				// example, with current categories A, B and the newly added C, the list becomes
				// [A, B], so a team type holding {A, B} gains C and one holding {A} does not. When
				// C is the only category, the list is empty, containsAll returns true, and every
				// team type gains C.
				List<CategoriesModel.CategoryModelTemplate> categories=supermodel.categoriesModel().getCurrent(true);
				categories.remove(template);
				for (TeamTypeTemplate teamTypeTemplate : current) {
					if (teamTypeTemplate.categories.containsAll(categories)) {
						teamTypeTemplate.categories.add(template);
						changed.add(teamTypeTemplate);
					}
				}
				handleChange(changed);
			}
		});
		// Lodging alternatives follow the same pattern as categories, applied to both the
		// available and the required sets.
		supermodel.register(this, supermodel.lodgingAlternativeModel(), new ModelChangeAdapter<LodgingAlternativesModel.LodgingAlternativeTemplate>() {
			@Override
			@SuperModel.ForceBuild
			public void removed(LodgingAlternativesModel.LodgingAlternativeTemplate template) {
				Collection<TeamTypeTemplate> changed=new HashSet<TeamTypeTemplate>();
				for (TeamTypeTemplate teamTypeTemplate : current) {
					teamTypeTemplate.availableLodgingAlternatives.remove(template);
					teamTypeTemplate.requiredLodgingAlternatives.remove(template);
					changed.add(teamTypeTemplate);
				}
				handleChange(changed);
			}
			@Override
			@SuperModel.ForceBuild
			public void added(LodgingAlternativesModel.LodgingAlternativeTemplate template) {
				// Ensure that any template set to "all" while this template gets added gets this template added too.
				Collection<TeamTypeTemplate> changed=new HashSet<TeamTypeTemplate>();
				List<LodgingAlternativesModel.LodgingAlternativeTemplate> lats=
					supermodel.lodgingAlternativeModel().getCurrent(true);
				lats.remove(template);
				for (TeamTypeTemplate teamTypeTemplate : current) {
					// The two sets are checked independently, so a team type may gain the new
					// alternative in only one of them. Because changed is a set, a team type
					// matched twice is reported once. The check compares against this model's
					// lodging alternatives only, not the booking groups also held in the sets.
					if (teamTypeTemplate.availableLodgingAlternatives.containsAll(lats)) {
						teamTypeTemplate.availableLodgingAlternatives.add(template);
						changed.add(teamTypeTemplate);
					}
					if (teamTypeTemplate.requiredLodgingAlternatives.containsAll(lats)) {
						teamTypeTemplate.requiredLodgingAlternatives.add(template);
						changed.add(teamTypeTemplate);
					}
				}
				handleChange(changed);
			}
		});
		// Booking groups get the same handling, and here the check compares only against
		// booking-group templates.
		supermodel.register(this, supermodel.model(BookingGroupAlternativeModel.class), new ModelChangeAdapter<BookingGroupAlternativeModel.BookingGroupAlternativeTemplate>() {
			@Override
			@SuperModel.ForceBuild
			public void removed(BookingGroupAlternativeModel.BookingGroupAlternativeTemplate template) {
				Collection<TeamTypeTemplate> changed=new HashSet<TeamTypeTemplate>();
				for (TeamTypeTemplate teamTypeTemplate : current) {
					teamTypeTemplate.availableLodgingAlternatives.remove(template);
					teamTypeTemplate.requiredLodgingAlternatives.remove(template);
					changed.add(teamTypeTemplate);
				}
				handleChange(changed);
			}
			@Override
			@SuperModel.ForceBuild
			public void added(BookingGroupAlternativeModel.BookingGroupAlternativeTemplate template) {
				// Ensure that any template set to "all" while this template gets added gets this template added too.
				Collection<TeamTypeTemplate> changed=new HashSet<TeamTypeTemplate>();
				List<BookingGroupAlternativeModel.BookingGroupAlternativeTemplate> lats=
					supermodel.model(BookingGroupAlternativeModel.class).getCurrent(true);
				lats.remove(template);
				for (TeamTypeTemplate teamTypeTemplate : current) {
					if (teamTypeTemplate.availableLodgingAlternatives.containsAll(lats)) {
						teamTypeTemplate.availableLodgingAlternatives.add(template);
						changed.add(teamTypeTemplate);
					}
					if (teamTypeTemplate.requiredLodgingAlternatives.containsAll(lats)) {
						teamTypeTemplate.requiredLodgingAlternatives.add(template);
						changed.add(teamTypeTemplate);
					}
				}
				handleChange(changed);
			}
		});
	}
	
	/**
	 * Returns the current templates whose team type appears in the given collection, as an
	 * unordered HashSet.
	 */
	public Set<TeamTypeTemplate> getTeamTypes(Collection<? extends TeamType> teamTypes) {
		Set<TeamTypeTemplate> teamTypeTemplates=new HashSet<TeamTypeTemplate>();
		for (TeamTypeTemplate teamTypeTemplate : getCurrent(true)) {
			if (teamTypes.contains(teamTypeTemplate.teamType)) {
				teamTypeTemplates.add(teamTypeTemplate);
			}
		}
		return teamTypeTemplates;
	}
	
	public Set<TeamTypeTemplate> getTeamTypesByIds(Collection<Integer> ids) {
		Set<TeamTypeTemplate> teamTypeTemplates=new HashSet<TeamTypeTemplate>();
		for (TeamTypeTemplate teamTypeTemplate : getCurrent(true)) {
			// Templates not yet manifested have no team type and are skipped.
			if (teamTypeTemplate.teamType!=null &&
					ids.contains(teamTypeTemplate.teamType.getId())) {
				teamTypeTemplates.add(teamTypeTemplate);
			}
		}
		return teamTypeTemplates;
	}
}
