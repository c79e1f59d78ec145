/*
 * Holds the editable templates for the schedule rules of the current edition and sub-cup, and
 * writes their edits back to the rule entities. build wraps each stored rule in the template
 * subclass that matches its concrete class. manifest creates a missing entity, copies a changed
 * name and disabled flag, and clears the scopes the template's type does not use before it calls
 * the subclass's own manifest. register ties this model to the cup, categories and edition-day
 * models. Category additions and removals are offered to every current template, and each
 * template's hooks decide whether it changed.
 */
package renterio.settings.dialog.models.schedule;

import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Team;
import modules.schedule.iface.ScheduleRule;
import modules.schedule.impl.LocationScheduleRule;
import modules.schedule.impl.PartilleScheduleRule;
import modules.schedule.impl.QualityScheduleRule;
import modules.schedule.impl.ScheduleRuleImpl;
import modules.schedule.impl.TimeScheduleRule;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class ScheduleRuleModel extends ObjectTemplateModel<ScheduleRuleModel.ScheduleRuleTemplate> {
	/**
	 * The scope a rule applies to; when a scope is written, manifest empties the other two on the
	 * entity.
	 */
	public enum ScheduleRuleType {
		categories,
		teams,
		divisions;
	}
	
	/**
	 * T is the subclass itself, so manifest receives the original template as that same subclass;
	 * SR is the concrete rule entity class. A template is either loaded from an existing rule or
	 * created blank from a rule class, and in the blank case rule stays null until the model's
	 * manifest constructs it.
	 */
	public static abstract class ScheduleRuleTemplate<T extends ScheduleRuleTemplate<T,SR>,SR extends ScheduleRule> extends ObjectTemplate {
		public SR rule;
		public Class<SR> ruleClass;
		public Set<CategoriesModel.CategoryModelTemplate> categories = new HashSet<>();
		public Set<Team> teams = new HashSet<>();
		public Set<Division> divisions = new HashSet<>();
		public ScheduleRuleType type;
		public String name;
		public boolean disabled;
		
		@SuppressWarnings("unchecked")
		public ScheduleRuleTemplate(SR rule, SuperModel supermodel) {
			this.rule = rule;
			this.ruleClass = (Class<SR>) rule.getClass();
			// Categories are held as the categories model's templates, not as Category entities;
			// manifest maps them back through their category field.
			categories = supermodel.categoriesModel().getCategoryTemplates(rule.getCategories());
			teams = new HashSet<>(rule.getTeams());
			divisions = new HashSet<>(rule.getDivisions());
			// Teams take precedence over divisions, and categories are the fallback, so a rule
			// with no teams and no divisions reads as category-scoped even if it has no
			// categories.
			if(!teams.isEmpty()) type = ScheduleRuleType.teams;
			else if(!divisions.isEmpty()) type = ScheduleRuleType.divisions;
			else type = ScheduleRuleType.categories;
			this.name = rule.getNameString();
			this.disabled = rule.isDisabled();
		}
		/**
		 * Blank template for a new rule: empty scopes, category type, and null rule and name.
		 */
		public ScheduleRuleTemplate(Class<SR> cl) {
			this.ruleClass = cl;
			this.type = ScheduleRuleType.categories;
		}
		public String toString() {
			try {
				// The display text comes from a static no-argument getStaticDescription on the
				// rule class, found by reflection; any reflective failure, such as the method
				// being absent, is rethrown as an unchecked RuntimeException.
				return (String) ruleClass.getMethod("getStaticDescription").invoke(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * Hook run at the end of the model's manifest, after the common fields and scopes have
		 * been written, with the original template of the same subclass.
		 */
		public abstract void manifest(ScheduleRuleModel model,T template);
		/**
		 * The default hooks report no change; a template whose hook returns true is passed to
		 * handleChange by the category listener in register.
		 */
		public boolean addedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
			return false;
		}
		public boolean removedCategory(SuperModel supermodel, CategoriesModel.CategoryModelTemplate template) {
			return false;
		}
		/**
		 * Adds template only if collection already holds every other entry of fromModel. For
		 * example, with fromModel [A,B,C] and new entry C, a rule covering A and B gets C, but a
		 * rule covering only A does not. fromModel is modified, because template is removed from
		 * the caller's list.
		 */
		protected <SM extends ObjectTemplate> boolean addToTemplateCollectionIfAll(Set<SM> collection, SM template, List<SM> fromModel) {
			fromModel.remove(template);
			if(collection.containsAll(fromModel)) {
				collection.add(template);
				return true;
			}
			return false;
		}
	}
	protected SuperModel supermodel;
	public ScheduleRuleModel(SuperModel superModel) {
		super(superModel, ScheduleRuleModel.ScheduleRuleTemplate.class, new ScheduleRuleTemplate[0]);
		this.supermodel = superModel;
	}
	@Override protected void manifest(ScheduleRuleTemplate template, ScheduleRuleTemplate original, ObjectProgressListener pl) {
		// A removed template deletes its entity, and no other field is written.
		if(template.removed) {
			template.rule.remove();
		} else {
			// A template created blank has no entity yet, so one of its rule class is constructed
			// for the current sub-cup and edition before any field is written.
			if(template.rule == null) template.rule = (ScheduleRule) EntityFactory.construct(template.ruleClass, supermodel.getSubCup(), supermodel.getEdition());
			if(isChanged(template,"name")) template.rule.setName(template.name);
			if(isChanged(template,"disabled")) template.rule.setDisabled(template.disabled);
			// When the type changed, the two scopes outside the new type are emptied every time,
			// but the kept scope is written only if its own set also changed.
			if(isChanged(template,"type")) {
				if(template.type == ScheduleRuleType.teams) {
					template.rule.setCategories(Collections.emptyList());
					template.rule.setDivisions(Collections.emptyList());
					if(isChanged(template,"teams")) template.rule.setTeams(template.teams);
				} else if(template.type == ScheduleRuleType.divisions) {
					template.rule.setCategories(Collections.emptyList());
					template.rule.setTeams(Collections.emptyList());
					if(isChanged(template,"divisions")) template.rule.setDivisions(template.divisions);
				} else {
					template.rule.setDivisions(Collections.emptyList());
					template.rule.setTeams(Collections.emptyList());
					// Category templates are converted back to their Category entities.
					if(isChanged(template,"categories")) template.rule.setCategories(Util.convertList(template.categories, new Util.Converter<CategoriesModel.CategoryModelTemplate, Category>() {public Category convert(CategoriesModel.CategoryModelTemplate s) {return s.category;}}));
				}
			} else {
				if(template.type == ScheduleRuleType.teams) {
					if(isChanged(template,"teams")) {
						template.rule.setCategories(Collections.emptyList());
						template.rule.setDivisions(Collections.emptyList());
						template.rule.setTeams(template.teams);
					}
				} else if(template.type == ScheduleRuleType.divisions) {
					if(isChanged(template,"divisions")) {
						template.rule.setCategories(Collections.emptyList());
						template.rule.setTeams(Collections.emptyList());
						template.rule.setDivisions(template.divisions);
					}
				} else {
					if(isChanged(template,"categories")) {
						template.rule.setDivisions(Collections.emptyList());
						template.rule.setTeams(Collections.emptyList());
						template.rule.setCategories(Util.convertList(template.categories, new Util.Converter<CategoriesModel.CategoryModelTemplate, Category>() {public Category convert(CategoriesModel.CategoryModelTemplate s) {return s.category;}}));
					}
				}
			}
			// Runs for every template that is not removed, whether or not any common field
			// changed.
			template.manifest(this,original);
		}
	}
	
	/**
	 * Each check is a separate if, so a rule of none of these four classes gets no template.
	 */
	@Override public void build(SuperModel supermodel) {
		List<ScheduleRuleImpl> rules = ScheduleRuleImpl.getRules(supermodel.getEdition(), supermodel.getSubCup());
		for(ScheduleRule r : rules) {
			if(r instanceof QualityScheduleRule) add(new QualityScheduleRuleTemplate(supermodel,(QualityScheduleRule)r));
			if(r instanceof LocationScheduleRule) add(new LocationScheduleRuleTemplate(supermodel,(LocationScheduleRule)r));
			if(r instanceof TimeScheduleRule) add(new TimeScheduleRuleTemplate(supermodel,(TimeScheduleRule)r));
			if(r instanceof PartilleScheduleRule) add(new PartilleScheduleRuleTemplate(supermodel,(PartilleScheduleRule)r));
		}
	}
	
	@Override public void register(final SuperModel supermodel) {
		supermodel.register(this, supermodel.cupModel());
		// Templates whose category hooks return true are collected and reported together through
		// handleChange.
		supermodel.register(this, supermodel.categoriesModel(), new ModelChangeAdapter<CategoriesModel.CategoryModelTemplate>() {
			@Override @SuperModel.ForceBuild public void removed(CategoriesModel.CategoryModelTemplate template) {
				List<ScheduleRuleTemplate> templates = current;
				List<ScheduleRuleTemplate> changed = new ArrayList<>();
				for(ScheduleRuleTemplate t : templates) {
					if(t.removedCategory(supermodel,template)) changed.add(t);
				}
				handleChange(changed);
			}

			@Override @SuperModel.ForceBuild public void added(CategoriesModel.CategoryModelTemplate template) {
				List<ScheduleRuleTemplate> templates = current;
				List<ScheduleRuleTemplate> changed = new ArrayList<>();
				for(ScheduleRuleTemplate t : templates) {
					if(t.addedCategory(supermodel,template)) changed.add(t);
				}
				handleChange(changed);
			}
		});
		supermodel.register(this, supermodel.editionDayModel());
	}
	/**
	 * After this, the next manifest of a template that is not removed constructs a fresh entity,
	 * because rule is null.
	 */
	public void unsetEntities() {
		for(ScheduleRuleTemplate template : getCurrent()) {
			template.rule = null;
		}
	}
	/**
	 * Linear search over getCurrent(true) using Util.equals; returns null when no template holds
	 * rule.
	 */
	public ScheduleRuleTemplate<?,?> getRuleTemplate(ScheduleRule rule) {
		for(ScheduleRuleTemplate<?,?> template : getCurrent(true)) {
			if(Util.equals(template.rule, rule)) return template;
		}
		return null;
	}
}
