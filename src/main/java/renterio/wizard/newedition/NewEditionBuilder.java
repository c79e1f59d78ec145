/*
 * Creates a new edition of a cup by copying an earlier template edition: its days, association
 * register, payment settings, locations, dorms, schedule tabs, stages with their transitions, and
 * one sub-cup per sport with its categories and forms. Lodging, meal, team-type, transport,
 * referee and discount data are then copied. The constructor records the template, the first day
 * of the new edition and the template's sports. build drives run, which calls the clone steps in a
 * fixed order because later steps find new entities through old-to-new maps that earlier steps
 * fill in a per-run session object. Days come first because dorms, lodging, transport and meal
 * rules translate old day ids through the day map. If run throws, it removes the new edition if
 * one was constructed and rethrows the exception unchecked.
 */
package renterio.wizard.newedition;

import common.ProgressListener;
import common.T;
import common.Util;
import common.Util.Converter;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.prosperworks.CopperManager;
import common.search.SearchTagWrapper;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.AssociationRegister;
import modules.common.iface.Capability.Feature;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.LocationContactPerson;
import modules.common.iface.Setting;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LocationContactPersonImpl;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Cup.Modules;
import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.Edition;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.Edition.GameTemplates;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LeagueStage;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.CustomerPriceSettingsImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.EditionSettingsImpl;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.impl.Transitions;
import modules.cup.impl.Transitions.StageLink;
import modules.cup.util.EditionBuilder;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.impl.DormsImpl;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.LodgingTypeImpl;
import modules.lodging.impl.MealImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.referee.iface.License;
import modules.referee.iface.RefereeCost;
import modules.referee.impl.LicenseImpl;
import modules.referee.impl.RefereeCostImpl;
import modules.regman.TravelCenter;
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.MealAlternative;
import modules.regman.iface.Revision;
import modules.regman.iface.SubForm;
import modules.regman.iface.TeamType;
import modules.regman.iface.TransportAlternative;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.LodgingAlternativeExtraImpl;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.MealAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.TransportAlternativeImpl;
import modules.regman.impl.economy.DiscountFactoryImpl;
import modules.regman.impl.economy.FormDiscountFactory;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.impl.shop.ShopProductVariantImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleTab;
import modules.schedule.impl.ScheduleTabImpl;

import org.w3c.dom.Document;

/**
 * One instance copies from one template edition. A name given through setName before build is
 * kept; otherwise the name is derived from the template's name.
 */
public class NewEditionBuilder {

	/**
	 * Calls the database function cloneEditions with two ids; cloneLocations passes the template
	 * edition first and the new edition second.
	 */
	@Taint private static final Query clone = new Query(NewEditionBuilder.class,2, "SELECT cm.cloneEditions(0,%d,%d)");
	/**
	 * Called once for each sub-cup that cloneSubCup creates, with the new edition and that
	 * sub-cup, before TournamentImpl.getOrMake runs for the same pair.
	 */
	@Taint private static final Query smallbind = new Query(NewEditionBuilder.class,3, "SELECT cm.relate_editionsubcup(0,%d,%d)\n");
	/**
	 * Lists every edition of a cup, newest start date first. getLastEdition(Sport) relies on this
	 * order to pick the most recent edition that has a given sport.
	 */
	private static final Query getLastEdition = new Query(NewEditionBuilder.class, 4, "SELECT * FROM cm.entityView_editions WHERE cupId = %d ORDER BY startDate desc");
	/**
	 * Finds categories by name, short name, cup, age and gender; the string values are placed
	 * inside quotes in the SQL text.
	 */
	public static final Query getCategory = new Query(NewEditionBuilder.class,7, "SELECT * FROM cm.entityView_categories WHERE name = '%s' AND shortName = '%s'\n" + 
			" AND cupId = %d AND age=%d AND gender='%s'");
	public static final Query getOldCategory = new Query(NewEditionBuilder.class,8, "SELECT * FROM cm.entityView_categories WHERE cupId = %d AND age=%d AND gender='%s'");
	/**
	 * Joins a lodging's eat relation for one edition with meals and edition days. cloneMealRules
	 * reads dayId, mealId, restaurantId, lodgingAlternativeId and the two dinner times from each
	 * row.
	 */
	@Cached({Taints.lodging, Taints.general}) public static final Query getMeals = new Query(NewEditionBuilder.class, 9,
			"SELECT le.*, m.id AS mealId, ed.id AS dayId FROM lodging.entityView_Meals AS m,\n"
					+"					lodging.rel_lodgingsEat AS le, cm.entityView_editionDays AS ed\n"
					+"				WHERE le.editionId = %d AND le.lodgingId = %d AND\n"
					+"					le.mealId = m.id AND \n"
					+"					le.dayIndex = ed.id");
	
	/**
	 * Name for the new edition. It stays null until setName is called, and run derives it from the
	 * template only while it is still null.
	 */
	private String name;
	/**
	 * Date of the new edition's first day; every copied day is placed relative to it.
	 */
	private Calendar firstDay;
	/**
	 * Sports of the template's sub-cups, in getSubCups order; run calls cloneSubCup once per
	 * entry.
	 */
	private List<Sport> sports = new ArrayList<Sport>();
	private Cup cup;
	/**
	 * Template edition that every clone step reads from, except where getLastEdition(Sport) picks
	 * an edition for a particular sport.
	 */
	private Edition lastEdition;
	/**
	 * All editions of the cup, newest first, loaded once in the constructor.
	 */
	private List<Edition> lastEditions;
	/**
	 * The new edition; it is null until run constructs it.
	 */
	private Edition edition;
	
	/**
	 * Takes the cup from the template, so the template must not be null. The cup's editions and
	 * the sports are gathered here, before any entity is created.
	 */
	public NewEditionBuilder(Edition lastEdition, Calendar firstDay){   
		this.cup = lastEdition.getCup();
		this.lastEdition = lastEdition;		
		this.lastEditions = getLastEdition.getEntities(Edition.class, cup);
		lastEditions.remove(edition);
		this.firstDay = firstDay;
		// One sport per template sub-cup. If a sport appeared twice, cloneSubCup would return
		// early the second time because the new edition already has that sport.
		sports = Util.convertList(lastEdition.getSubCups(), new Converter<SubCup, Sport>() {
			@Override
			public Sport convert(SubCup s) {
				return s.getSport();
			}			
		});
	}

	/**
	 * Wraps run in a progress stage of 10 units. If run throws, the exception propagates and
	 * pl.end is not reached.
	 */
	public Edition build(ProgressListener pl) {
		pl.begin(T.T("Skapar ny utgåva..."), T.T("Skapar ny utgåva..."), 10);
		Edition ed = run(pl);
		pl.end(null);
		return ed;
	}

	/**
	 * Per-run lookup tables from template entities to their copies, plus the sub-cups made in this
	 * run. Lodging alternatives are keyed by the old id, so lookups pass getId(); every other map
	 * is keyed by the old entity itself.
	 */
	private static class NewEditionBuilderSession {
		   Map<Integer, EditionDay> editionDayMap = new HashMap<Integer, EditionDay>();
		   Map<Stage, Stage> oldToNewStages = new HashMap<Stage, Stage>();
		   Map<LocalCategory, LocalCategory> oldToNewCategories = new HashMap<LocalCategory, LocalCategory>();
		   Map<Integer,LodgingAlternative> oldToNew_lodgingAlternatives = new HashMap<Integer,LodgingAlternative>();
		   Map<LodgingAlternativeExtra,LodgingAlternativeExtra> oldToNew_lodgingAlternativeExtras = new HashMap<LodgingAlternativeExtra, LodgingAlternativeExtra>();
		   Map<TeamType,TeamType> oldToNewTeamTypes = new HashMap<TeamType, TeamType>();
		   Map<TransportAlternative,TransportAlternative> oldToNewTransportAlternatives = new HashMap<TransportAlternative, TransportAlternative>();
		   Map<CupForm,CupForm> oldToNewForms = new HashMap<CupForm, CupForm>();		   
		   Map<ShopProduct,ShopProduct> oldToNewProducts = new HashMap<ShopProduct, ShopProduct>();
		   /**
		    * Holds only the sub-cups that cloneSubCup created in this run; the referee and
		    * discount loop in run iterates over these.
		    */
		   List<SubCup> subcups = new ArrayList<SubCup>();
	   }
	
	private Edition run(ProgressListener pl) {
		// Sets the cup on the current context before any entity is constructed for it.
		Context.getContext().setCupId(cup.getId());
		// Fills in name from the template unless setName already supplied one.
		generateNewEditionName();	
		NewEditionBuilderSession session = new NewEditionBuilderSession();
		boolean createdNewEdition = false;
		try {
			pl.begin(T.T("Creating edition"), T.T("Creating edition"), 12);
			edition = EntityFactory.construct(EditionImpl.class, cup);        	
			createdNewEdition = true;
			edition.setName(name);
			edition.setIsDemo(lastEdition.isDemo());
			// The new edition's settings are constructed and reset to defaults, not copied from
			// the template.
			EditionSettingsImpl es = EntityFactory.construct(EditionSettingsImpl.class, edition);
			es.setDefaultValues();
			// Ensures the cup has both modules added and in use.
			cup.addModule(Modules.jreg);
			cup.useModule(Modules.jreg);			
			cup.addModule(Modules.inbox);
			cup.useModule(Modules.inbox);
			pl.work(1);
			// Must precede the location, lodging and transport copies, which translate old day ids
			// through editionDayMap. A day without an entry there is skipped or replaced by a
			// boundary day.
			cloneDays(session.editionDayMap, pl);

			pl.work(1);
			pl.begin(T.T("Copying association register"), T.T("Copying association register"), 1);
			AssociationRegister.copy(lastEdition, edition);
			pl.work(1);
			pl.end(null);
			
			PaymentSettingsImpl.copyToEdition(lastEdition, edition);
			
			cloneLocations(session.editionDayMap, pl);
			pl.work(1);

			// Stages are cloned before the initial stage is set so that the template's initial
			// stage can be looked up in the map. A template with no initial stage leaves the new
			// edition's initial stage null.
			cloneStages(session.oldToNewStages, pl);
			edition.setInitialStage(session.oldToNewStages.get(lastEdition.getInitialStage()));
			// Falls back to conferencePlayoff2 when the template has no game template.
			edition.setGameTemplate(Util.coalesce(lastEdition.getGameTemplate(), GameTemplates.conferencePlayoff2));

			pl.work(1);
			
			// Runs after setInitialStage because cloneSubCup chooses status tags by the initial
			// stage's type. It also fills the category and form maps that every later step reads.
			for(Sport sport : sports){
				cloneSubCup(session, sport, pl);
			}
			pl.work(1);
			// Needs the category map from cloneSubCup. Its id-keyed result feeds extras, team
			// types, meal rules, referee costs and discounts.
			cloneLodgingAlternatives(session.editionDayMap, session.oldToNewCategories, session.oldToNew_lodgingAlternatives);			
			pl.work(1);			
			cloneLodgingAlternativeExtras(session.oldToNew_lodgingAlternatives, session.oldToNew_lodgingAlternativeExtras);
			pl.work(1);
			cloneMealAlternatives();
			pl.work(1);
			cloneTeamTypes(session.oldToNewCategories, session.oldToNew_lodgingAlternatives, session.oldToNewTeamTypes);
			pl.work(1);
			cloneTransportAlternatives(session.editionDayMap, session.oldToNewTransportAlternatives);
			pl.work(1);
			cloneMealRules(session.editionDayMap, session.oldToNew_lodgingAlternatives);
			pl.work(1);
			// Referee costs, discounts and licenses are copied per sub-cup created in this run,
			// after every map they read is complete.
			for(SubCup subcup : session.subcups){
				cloneRefereeSalaries(session.oldToNewStages, session.oldToNewCategories, session.oldToNew_lodgingAlternatives, subcup);
				cloneDiscounts(session.oldToNewCategories, session.oldToNew_lodgingAlternatives, session.oldToNew_lodgingAlternativeExtras, 
						   session.oldToNewTeamTypes, session.oldToNewForms, session.oldToNewProducts, subcup);
				cloneRefereeLicenses(subcup);
			}
			pl.work(1);
			// Both notification managers learn of the new edition only after all copying has
			// succeeded.
			IntercomManager.me().onEditionChanged(edition);
			IntercomManager.me().event("Edition", "Created").edition(edition).send();
			if(createdNewEdition){
				EditionBuilder.sendMailNoticeToStefan(edition);
				CopperManager.me().onEditionCreated(edition);    				 
			}else{
				CopperManager.me().onEditionChanged(edition);
			}

			if(lastEdition != null){
				CopperManager.me().onEditionChanged(lastEdition);    		
			}
			pl.work(1);
			pl.end(null);			
		} catch (Exception e) {
			Logga.Crash(e);
			if(edition!=null)edition.remove();
			throw new RuntimeException(e);
		}		
		return edition;
	}

	private void cloneSubCup(NewEditionBuilderSession session, Sport sport, ProgressListener pl) {
		// Does nothing when the new edition already has a sub-cup for this sport, so a sport
		// listed twice is cloned once.
		SubCup subcup = edition.getSubCup(sport); 
		if(subcup == null) {
			pl.begin(T.T("Copying X", sport.getNameString()), T.T("Copying X", sport.getNameString()), 7);
			// Reuses the template's sub-cup for this sport when one exists, so the old and new
			// editions share it.
			subcup = createSubCup(sport);
			session.subcups.add(subcup);		

			smallbind.runQuery(edition ,subcup);
			Tournament tournament = TournamentImpl.getOrMake(edition, subcup);		
			if(lastEdition != null){
				// Price settings come from the tournament of the newest edition that has this
				// sport, which can differ from the template. Nothing is copied when that
				// tournament has no price settings.
				Tournament lastTournament = TournamentImpl.get(getLastEdition(sport), subcup);
				CustomerPriceSettings cps = CustomerPriceSettingsImpl.byTournament(lastTournament);
				if(cps != null){
					cps.clone(tournament);
				}
			}
			pl.work(1);
			
			// Every new sub-cup starts with applications stopped. The edit-registration stop is
			// carried over only if the template had it.
			edition.tagEditionStatus(subcup, EditionStatusTags.Application_Stop);

			boolean editRegistrationStop = lastEdition.hasStatusTag(subcup, EditionStatusTags.EditRegistration_Stop);
			if(editRegistrationStop){
				edition.tagEditionStatus(subcup, EditionStatusTags.EditRegistration_Stop);				
			}
			
			// Unless the initial stage is a league stage, the lot, results, lodging and scheduling
			// phases are tagged as started.
			if(!(edition.getInitialStage() instanceof LeagueStage)){
				edition.tagEditionStatus(subcup, EditionStatusTags.Lot_started);
				edition.tagEditionStatus(subcup, EditionStatusTags.Results_started);
				edition.tagEditionStatus(subcup, EditionStatusTags.Lodging_started);
				edition.tagEditionStatus(subcup, EditionStatusTags.Scheduling_started);
			}
			pl.work(1);

			// Indexes the template's top-level locations for search under the new edition and
			// sub-cup. A location that supports the Area feature is not indexed itself; its direct
			// children are, one level deep only.
			List<LocationImpl> locations = LocationImpl.getEarth().getChildren(LocationImpl.class, lastEdition);
			for(Location location : locations) {
				if(location.supportsFeature(Feature.Area)) {
					for(Location child : location.getChildren(LocationImpl.class, lastEdition)) {
						SearchTagWrapper stw = new SearchTagWrapper(child);
						stw.index(edition, subcup);					
					}
				} else {
					SearchTagWrapper stw = new SearchTagWrapper(location);
					stw.index(edition, subcup);
				}
			}
			pl.work(1);
			// Categories are copied from the template edition, while forms are copied from
			// getLastEdition(sport).
			cloneCategories(session.oldToNewCategories, subcup, pl);
			pl.work(1);
			cloneForms(session.oldToNewForms, session.oldToNewProducts, subcup, getLastEdition(sport), pl);
			pl.work(1);
			RefereeCostImpl.getBaseCost(edition, subcup);
			pl.work(1);
			// cloneMealAlternatives skips the template's standard meals and relies on the standard
			// meal ensured here.
			MealAlternativeImpl.ensureStandardMeal(edition);
			pl.work(1);
			pl.end(null);
		}		
	}

	private void cloneDays(Map<Integer, EditionDay> editionDayMap, ProgressListener pl) {	
		pl.begin(T.T("Copying days"), T.T("Copying days"), editionDayMap.size());
		// The start date is set to the requested first day even when the template has no days.
		edition.setStartDate(firstDay.getTime());
		List<EditionDay> daysLastYear = lastEdition.getEditionDays();
		// With no template days, no days are created and the day map stays empty, so every later
		// day lookup misses.
		if(daysLastYear.size() > 0) {
			// The first element of getEditionDays is the reference day; every other day keeps its
			// offset from it.
			EditionDay firstDayLastYear = Util.first(daysLastYear);
			for(EditionDay day_lastYear : lastEdition.getEditionDays()) {
				
				// The offset from getDayDiff is added in days to a copy of firstDay, so an offset
				// of 2 puts the new day two days after firstDay.
				int dayDiff = day_lastYear.getDayDiff(firstDayLastYear);
				
				// Cloned so that add does not shift firstDay itself.
				Calendar dayCalendar = (Calendar) firstDay.clone();
				
				dayCalendar.add(Calendar.DAY_OF_YEAR, dayDiff);
				
				EditionDay ed = edition.addEditionDay(dayCalendar.getTime());			
				ed.setPlayday(day_lastYear.isPlayday());			    
				// Keyed by the template day's id; later steps translate day ids through this map.
				editionDayMap.put(day_lastYear.getId(), ed);
				pl.work(1);	
			}			
		}
		pl.end(null);
	}

	private void cloneStages(Map<Stage, Stage> oldToNewStages, ProgressListener pl) {
		Set<Stage> stages = lastEdition.getStages();	
		// Two progress units per stage: one for creating it and one for its links.
		pl.begin(T.T("Copying stages"), T.T("Copying stages"), stages.size() * 2);
		// The first pass creates every stage so that the second pass can resolve link targets
		// whatever the iteration order.
		for(Stage oldstage : stages) {
			Stage newstage = oldstage.getType().construct(cup);
			// Only the value stored under the name key of the stage's name is copied.
			newstage.setName(oldstage.getName().get("name"));
			newstage.setRank(oldstage.getRank());
			oldToNewStages.put(oldstage, newstage);
			pl.work(1);
		}
		for(Stage oldstage : stages){
			Stage newstage = oldToNewStages.get(oldstage);
			Transitions oldtransitions = oldstage.getTransition();
			Transitions newtransitions = newstage.getTransition();
			for(StageLink link : oldtransitions.getLinks()) {
				Stage newTargetStage = oldToNewStages.get(link.getTargetStage());
				// Each link is re-added using the new target's id, with the old division size,
				// maximum team rank and transition type.
				newtransitions.addLink(newTargetStage.getId(), link.getDivisionSize(), link.getMaxTeamRank(), link.getTransitionType().toString());
			}	
			pl.work(1);
		}
		pl.end(null);
	}

	/**
	 * Derives the name at most once, so a name given through setName is kept.
	 */
	private void generateNewEditionName() {
		if(name==null){
			name = generateNewEditionName(name, lastEdition);
		}
	}

	/**
	 * Returns name unchanged when it is given. Otherwise a numeric template name is incremented
	 * and any other name gets the suffix _new; for example, 41 becomes 42 and Spring becomes
	 * Spring_new.
	 */
	public static String generateNewEditionName(String name, Edition lastEdition) {
		if(name == null) {
			String oldName = lastEdition.getNameString();
			if(Util.isNumeric(oldName)){
				return (Util.toInt(oldName)+1) + "";
			}
			return oldName+"_new";			
		}
		return name;
	}

	/**
	 * Recreates each license of the template edition and sub-cup under the new edition, copying
	 * only the name.
	 */
	private void cloneRefereeLicenses(SubCup subcup) {
		List<License> oldLicenses = LicenseImpl.getLicenses(lastEdition, subcup);
		for(License lic: oldLicenses){
			LicenseImpl.construct(lic.getNameString(), edition, subcup);
		}
	}

	/**
	 * Copies the discount factories of the first cup form the template has for this sub-cup onto
	 * that form's copy, translating settings and referenced entity ids. Does nothing when the
	 * template had no form for the sub-cup.
	 */
	private void cloneDiscounts(Map<LocalCategory, LocalCategory> oldToNewCategories, Map<Integer, LodgingAlternative> oldToNew_lodgingAlternatives, 
			Map<LodgingAlternativeExtra, LodgingAlternativeExtra> oldToNew_lodgingAlternativeExtras, Map<TeamType, TeamType> oldToNewTeamTypes, 
			Map<CupForm, CupForm> oldToNewForms, Map<ShopProduct,ShopProduct> oldToNewProducts, SubCup subcup) {
		
		CupForm regForm = Util.first(CupFormImpl.getCupForms(lastEdition.getId(), subcup.getId()));
		if(regForm != null){
			// Found only if this form was among those that cloneForms copied for the sub-cup.
			CupForm newRegForm = oldToNewForms.get(regForm);
			List<FormDiscountFactory> discountFactories = FormDiscountFactory.getAllFormDiscounts(regForm);
			for(FormDiscountFactory old_df : discountFactories){
				// Constructs the same concrete discount class as the old one, owned by the new
				// form.
				DiscountFactoryImpl new_df = EntityFactory.construct(old_df.getClass(), newRegForm);
				new_df.setAmount(old_df.amount());
				for(Map.Entry<String, Setting> entry : old_df.getSettings().entrySet()){
					// Date settings are moved one year ahead
					if(entry.getKey().contains("date")){
						// Only keys containing the lowercase text date are treated as dates,
						// because contains is case-sensitive.
						long i = entry.getValue().getLong();
						// A positive millisecond value is moved to the same calendar day and time
						// one year later. Zero or a negative value is copied unchanged.
						if (i > 0){
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(i);
							cal.add(Calendar.YEAR, 1);
							new_df.getSetting(entry.getKey()).set(cal.getTimeInMillis());							
						} else {
							new_df.getSetting(entry.getKey()).set(entry.getValue().get());
						}						
					}else{
						new_df.getSetting(entry.getKey()).set(entry.getValue().get());					
					}
				}
				// Map each referenced entity id to its counterpart in the new edition
				for(Integer old_id : old_df.getEntityIds()){
					
					// -1 marks an id with no counterpart. The maps are scanned in a fixed order,
					// and each match overwrites any earlier one: lodging alternatives, then
					// categories, products, team types and extras.
					int new_id = -1;

					for(Map.Entry<Integer, ? extends Entity> entry : oldToNew_lodgingAlternatives.entrySet()){
						if(entry.getKey().equals(old_id)){
							new_id = entry.getValue().getId();
						}
					}
					
					for(Map.Entry<? extends Entity, ? extends Entity > entry : oldToNewCategories.entrySet()){
						if(entry.getKey().getId() == old_id){
							new_id = entry.getValue().getId();
						}
					}
					
					for(Map.Entry<? extends Entity, ? extends Entity > entry : oldToNewProducts.entrySet()){
						if(entry.getKey().getId() == old_id){
							new_id = entry.getValue().getId();
						}
					}
					
					for(Map.Entry<? extends Entity, ? extends Entity > entry : oldToNewTeamTypes.entrySet()){
						if(entry.getKey().getId() == old_id){
							new_id = entry.getValue().getId();
						}
					}
					
					for(Map.Entry<? extends Entity, ? extends Entity > entry : oldToNew_lodgingAlternativeExtras.entrySet()){
						if(entry.getKey().getId() == old_id){
							new_id = entry.getValue().getId();
						}
					}
					
					// Lodging types and clubs are shared between editions and keep their id
					if(EntityFactory.get(old_id, LodgingTypeImpl.class) != null) {
						// An id that resolves to a lodging type or a club overrides any map match
						// and is kept as it is.
						new_id = old_id;
					}
					if(EntityFactory.get(old_id, NameClubImpl.class) != null){
						new_id = old_id;
					}
					
					// Unmatched ids are reported on standard error and left out of the new
					// discount.
					if(new_id == -1){
						System.err.println("Could find match for id " + old_id);
						continue;
					}
					
					new_df.addEntityId(new_id);
				}						
			}
		}
	}

	/**
	 * Copies each referee cost of the template sub-cup, keeping its cost, mode and position, and
	 * translates its categories, stages and lodging alternatives to their copies.
	 */
	private void cloneRefereeSalaries(Map<Stage, Stage> oldToNewStages, Map<LocalCategory, LocalCategory> oldToNewCategories,
			Map<Integer, LodgingAlternative> oldToNew_lodgingAlternatives, SubCup subcup) {
		List<RefereeCost> costs = RefereeCostImpl.getByEditionAndSubcup(lastEdition, subcup);
		for(RefereeCost old_cost : costs){
			// The raw class cast lets the same concrete cost class be constructed for the new
			// edition and sub-cup.
			RefereeCost new_cost = (RefereeCost) EntityFactory.construct((Class) old_cost.getClass(), edition, subcup);
			new_cost.setCost(old_cost.getCost());
			new_cost.setMode(old_cost.getMode());
			new_cost.setRefereePosition(old_cost.getRefereePosition());
			for(Category cat : old_cost.getCategories()){
				// Only categories bound to the template edition are translated; any other category
				// is logged and left out.
				if(cat.isBoundTo(lastEdition)){
					new_cost.addCategory(oldToNewCategories.get(cat));
				} else {
					Logga.Debug("CreateEdition", "Excluded category " + cat.getNameString());
				}
			}
			for(Stage stage : old_cost.getStages()){
				Stage newstage = oldToNewStages.get(stage);
				// Stages without a copy are left out.
				if(newstage != null)
					new_cost.addStage(newstage);
			}
			for(LodgingAlternative alt : old_cost.getLodgingAlternatives()){
				// A null entry in the old list stays null in the new one; other alternatives are
				// translated by their old id.
				if(alt == null) new_cost.addLodgingAlternative(null);
				else new_cost.addLodgingAlternative(oldToNew_lodgingAlternatives.get(alt.getId()));
			}
		}
	}

	private void cloneMealRules(Map<Integer, EditionDay> editionDayMap, Map<Integer, LodgingAlternative> oldToNew_lodgingAlternatives) {
		List<Lodging> lodgings = LodgingImpl.getAllByEdition(lastEdition);
		for(Lodging lodging : lodgings){
			// Reads the template's meal rules for one lodging; each row becomes one shouldEatAt
			// call on the same lodging for the new edition.
			DataSet ds = getMeals.runQuery(lastEdition, lodging);
			while(ds.next()){
				int oldDayId = ds.getInt("dayId");
				int oldMealId = ds.getInt("mealId");
				int restaurantId = ds.getInt("restaurantId");
				int oldLaId = ds.getInt("lodgingAlternativeId");
				long dinnerTime = ds.getLong("dinnerTime");
				long dinnerEndTime = ds.getLong("dinnerEndTime");
				LodgingAlternative new_la = oldToNew_lodgingAlternatives.get(oldLaId);
				// A row is copied only when both its day and its lodging alternative have copies.
				// Restaurant and meal are looked up by the old ids, since this builder does not
				// clone them.
				if(editionDayMap.containsKey(oldDayId) && new_la != null){
					lodging.shouldEatAt(EntityFactory.get(restaurantId, RestaurantImpl.class), new_la, 
							EntityFactory.get(oldMealId, MealImpl.class), dinnerTime, dinnerEndTime, edition, editionDayMap.get(oldDayId));					
				}
			}
		}
	}

	private void cloneTransportAlternatives(Map<Integer, EditionDay> editionDayMap, Map<TransportAlternative, TransportAlternative> oldToNewTransportAlternatives) {
		for(TransportAlternative old_ta : TransportAlternativeImpl.get(lastEdition)){
			TransportAlternativeImpl new_ta = EntityFactory.construct(TransportAlternativeImpl.class, old_ta.getNameString(), edition);
			EntityDescriptionWrapper.clone(old_ta, new_ta);
			new_ta.setArrivalJourneyPrice(old_ta.getArrivalJourneyPrice());
			new_ta.setDepartureJourneyPrice(old_ta.getDepartureJourneyPrice());
			new_ta.setReturnJourneyPrice(old_ta.getReturnJourneyPrice());
			new_ta.setHasReturnJourneyPrice(old_ta.hasReturnJourneyPrice());
			new_ta.setHasSingleJourneyPrice(old_ta.hasSingleJourneyPrice());
			new_ta.setRank(old_ta.getRank());
			// Arrival and departure days are translated through the day map; travel centers are
			// added as the same objects.
			for(EditionDay d : old_ta.getArrivalEditionDays()){
				new_ta.addArrivalEditionDay(editionDayMap.get(d.getId()));
			}
			for(EditionDay d : old_ta.getDepartureEditionDays()){
				new_ta.addDepartureEditionDay(editionDayMap.get(d.getId()));
			}
			for(TravelCenter tc : old_ta.getTravelCenters()){
				new_ta.addTravelCenter(tc);
			}
			oldToNewTransportAlternatives.put(old_ta, new_ta);
		}
	}
	
	private void cloneTeamTypes(Map<LocalCategory, LocalCategory> oldToNewCategories, Map<Integer, LodgingAlternative> oldToNew_lodgingAlternatives, Map<TeamType, TeamType> oldToNewTeamTypes) {
		for(TeamType old_tt : TeamTypeImpl.getAll(lastEdition)){
			TeamTypeImpl new_tt = EntityFactory.construct(TeamTypeImpl.class, edition, old_tt.getNameString());
			new_tt.setPrimaryLodgingType(old_tt.getPrimaryLodgingType());
			new_tt.setRank(old_tt.getRank());
			EntityDescriptionWrapper.clone(old_tt, new_tt);
			// The primary lodging alternative is translated by its old id when the template type
			// has one.
			LodgingAlternative oldPrimAlt = old_tt.getPrimaryLodgingAlternative();
			if(oldPrimAlt != null){
				LodgingAlternative newPrimAlt = oldToNew_lodgingAlternatives.get(oldPrimAlt.getId());
				new_tt.setPrimaryLodgingAlternative(newPrimAlt);
			}
			for(LodgingAlternative alt : LodgingAlternativeImpl.get(old_tt)){
				// Alternatives that belong to another edition are logged and skipped; each
				// remaining alternative's copy gets the new team type added.
				if(alt.getEdition().getId() == lastEdition.getId()){
					LodgingAlternative new_la = oldToNew_lodgingAlternatives.get(alt.getId());
					new_la.addTeamType(new_tt);
				} else {
					Logga.Debug("CreateEdition", "Excluded alterantive " + alt.getNameString());
				}
			}
			
			new_tt.setAutoBook(old_tt.shouldAutoBook());
			new_tt.setRequireLodgingAlternatives(old_tt.shouldRequireLodgingAlternatives());
			// Required alternatives pass the same edition filter before their copies are marked
			// required.
			for(LodgingAlternative alt : old_tt.getRequiredLodgingAlternatives()){
				if(alt.getEdition().getId() == lastEdition.getId()){
					LodgingAlternative new_la = oldToNew_lodgingAlternatives.get(alt.getId());
					new_tt.setLodgingAlternativeRequired(new_la, true);
				} else {
					Logga.Debug("CreateEdition", "Excluded alterantive " + alt.getNameString());
				}				
			}
			// A category must be bound to the template and already copied; each kind of miss is
			// logged separately.
			for(Category cat : old_tt.getCategories()){
				if(cat.isBoundTo(lastEdition)){
					LocalCategory new_cat = oldToNewCategories.get(cat);
					if(new_cat != null){
						new_tt.addCategory(new_cat);	
					} else {
						Logga.Debug("CreateEdition", "When adding cats to tt, cat was not in new categories: " + cat.getNameString() );
					}					
				} else {
					Logga.Debug("CreateEdition", "Excluded category " + cat.getNameString());
				}
			}
			oldToNewTeamTypes.put(old_tt, new_tt);
		}
	}		

	private void cloneLodgingAlternativeExtras( Map<Integer, LodgingAlternative> oldToNew_lodgingAlternatives, 
			Map<LodgingAlternativeExtra, LodgingAlternativeExtra> oldToNew_lodgingAlternativeExtras) {
		// Each extra is created on the copy of its lodging alternative, found through the old
		// alternative's id, and recorded for cloneDiscounts.
		List<LodgingAlternativeExtra> olds = LodgingAlternativeExtraImpl.getByEdition(lastEdition);
		for(LodgingAlternativeExtra old : olds){
			LodgingAlternative new_alt = oldToNew_lodgingAlternatives.get(old.getLodgingAlternative().getId());
			LodgingAlternativeExtraImpl new_extra = LodgingAlternativeExtraImpl.create(new_alt);	
			new_extra.setName(old.getNameString());
			EntityDescriptionWrapper.clone(old, new_extra);
			new_extra.setPrice(old.getPriceObject());
			new_extra.setLimitation(old.getLimitation());
			oldToNew_lodgingAlternativeExtras.put(old, new_extra);
		}		
	}
	
	private void cloneLodgingAlternatives(Map<Integer, EditionDay> editionDayMap, Map<LocalCategory, LocalCategory> oldToNewCategories,
											Map<Integer, LodgingAlternative> oldToNew_lodgingAlternatives) {
		List<LodgingAlternative> las = LodgingAlternativeImpl.get(lastEdition);
		for(LodgingAlternative old_la : las){
			// The lodging type is shared with the template; only the value under the name key is
			// copied as the name.
			LodgingAlternative new_la = EntityFactory.construct(LodgingAlternativeImpl.class, old_la.getName().get("name"), old_la.getLodgingType(), edition);
			EntityDescriptionWrapper.clone(old_la, new_la);

			List<Category> cs = old_la.getCategories();
			for(Category oldCategory : cs) {
				// A category is added only when it is bound to the template and cloneCategories
				// has already copied it.
				if(oldCategory.isBoundTo(lastEdition) && oldToNewCategories.containsKey(oldCategory)){
					new_la.addCategory(oldToNewCategories.get(oldCategory));	
				} else {
					Logga.Debug("CreateEdition", "Excluded category " + oldCategory.getNameString());
				}
			}
			// The start and end days fall back to the new edition's first and last day when the
			// old day has no copy.
			EditionDay startDay = editionDayMap.get(old_la.getStartDay().getId());
			if(startDay!=null){
				new_la.setStartDay(startDay);
			} else {
				new_la.setStartDay(Util.first(edition.getEditionDays()));
			}
			EditionDay endDay = editionDayMap.get(old_la.getEndDay().getId());
			if(endDay!=null){
				new_la.setEndDay(endDay);
			} else {
				new_la.setEndDay(Util.last(edition.getEditionDays()));
			}			
			new_la.setDeposit(old_la.getDeposit());
			new_la.setPersons(old_la.getPersons());
			new_la.setPrice(old_la.getPriceObject());			
			new_la.setIsForReferees(old_la.isForReferees());
			new_la.setMaxResidents(old_la.getMaxResidents());
			new_la.setDetails(old_la.getDetails());
			new_la.setHasFixedPrice(old_la.hasFixedPrice());
			new_la.setMayChooseLodging(old_la.mayChooseLodging());
			new_la.setRoomSize(old_la.getRoomSize());
			new_la.setMaxBookingsPerTeam(old_la.getMaxBookingsPerTeam());
			new_la.setMaxTeams(old_la.getMaxTeams());
			new_la.setMinBookings(old_la.getMinBookings());
			new_la.setMustApply(old_la.mustApply());
			new_la.setRank(old_la.getRank());
			// Keyed by the old alternative's id; all later lookups use getId().
			oldToNew_lodgingAlternatives.put(old_la.getId(), new_la);			
		}
	}
	
	private void cloneMealAlternatives() {
		List<MealAlternative> mas = MealAlternativeImpl.getByEdition(lastEdition);
		for(MealAlternative old_ma : mas){
			// Standard meals are skipped; cloneSubCup has already ensured a standard meal for the
			// new edition.
			if(!old_ma.isStandardMeal()){
				MealAlternative new_ma = EntityFactory.construct(MealAlternativeImpl.class, edition, Util.toAlphaName(old_ma.getInternalName()), old_ma.isStandardMeal() ? 1:0);
				EntityDescriptionWrapper.clone(old_ma, new_ma);
				new_ma.setRank(old_ma.getRank());
			}
		}
	}
	
	/**
	 * The lastEdition parameter shadows the field and holds the edition that getLastEdition(sport)
	 * chose for this sport.
	 */
	private void cloneForms(Map<CupForm, CupForm> oldToNewForms, Map<ShopProduct, ShopProduct> oldToNewProducts, SubCup subcup, Edition lastEdition, ProgressListener pl) {
		List<CupForm> forms = CupFormImpl.getCupForms(lastEdition.getId(), subcup.getId());
		pl.begin(T.T("Copying forms"), T.T("Copying forms"), forms.size());
		for(CupForm oldForm : forms) {			
			// Constructs the same concrete form class for the new edition and sub-cup.
			CupForm newForm = (CupForm) EntityFactory.construct((Class) oldForm.getClass(), edition, subcup);
			oldToNewForms.put(oldForm, newForm);			
			newForm.setName(oldForm.getName().get("name"));			
			// init runs before cloneForm overwrites the form's descriptions and XML.
			newForm.init();
			try {
				oldToNewProducts.putAll(cloneForm(newForm, oldForm));
				// Club registration forms always get individual special food and per-team arrival
				// information switched on. The registration-fee and other due dates move one
				// calendar year ahead when they hold a value.
				if(newForm instanceof RegClubFormImpl){
					RegClubFormImpl clubform = (RegClubFormImpl)newForm;
					clubform.useIndividualSpecialFood().set(true);
					clubform.arrivalInformationPerTeam().set(true);
					if(clubform.getDueDate_registrationFee(null).hasValue()){
						Calendar cal = Util.getCalendar(clubform.getDueDate_registrationFee(null).getDate());
						cal.add(Calendar.YEAR, 1);
						clubform.getDueDate_registrationFee(null).set(cal.getTimeInMillis());
					}
					if(clubform.getDueDate_other(null).hasValue()){
						Calendar cal = Util.getCalendar(clubform.getDueDate_other(null).getDate());
						cal.add(Calendar.YEAR, 1);
						clubform.getDueDate_other(null).set(cal.getTimeInMillis());
					}
				}
				// Marked approved only after the copy succeeds. A failure is logged and rethrown,
				// which ends the whole run.
				newForm.setStatus(Revision.Status.APPROVED);
			} catch (Exception e) {
				Logga.Crash(e);
				throw new RuntimeException(e);
			}
			pl.work(1);
		}
		pl.end(null);
	}	

	private void cloneCategories(Map<LocalCategory, LocalCategory> oldToNewCategories, SubCup subcup, ProgressListener pl) {
		// The source is the registration categories of the template tournament for this sub-cup.
		List<LocalCategory> oldcategories = TournamentImpl.get(lastEdition, subcup).getRegistrationCategories();
		pl.begin(T.T("Copying categories"), T.T("Copying categories"), oldcategories.size());
		for(LocalCategory oldcategory : oldcategories) {
			// Each old category gets a new cup-level category. Its local view for this sub-cup and
			// edition carries the copied values.
			CategoryImpl c = EntityFactory.construct(CategoryImpl.class, cup);			
			LocalCategory newcategory = c.getLocal(subcup, edition);
			newcategory.bind(edition, subcup);
			newcategory.setAge(oldcategory.getAge());
			// The full flag is reset; the other listed fields are copied.
			newcategory.setFull(false);
			newcategory.setGender(oldcategory.getGender());
			newcategory.setInvitational(oldcategory.isInvitational());
			newcategory.setName(oldcategory.getNameString());
			newcategory.setPrice(oldcategory.getPriceObject());
			newcategory.setShortName(oldcategory.getShortName());
			newcategory.setTeamLimit(oldcategory.getTeamLimit());
			newcategory.setAllowedAssociationTypes(oldcategory.getAllowedAssociationTypes());
			oldToNewCategories.put(oldcategory, newcategory);
			
			RuleTemplate old_rt = oldcategory.getRuleTemplate();
			// Each copy gets its own rule template: defaults first, then only settings flagged
			// cloneOnNewEdition are copied from the old template as strings.
			RuleTemplateImpl new_rt = EntityFactory.construct(RuleTemplateImpl.class, edition.getCup());
			RuleTemplateImpl.setDefaults(new_rt);
			for(Settings setting : RuleTemplate.Settings.values()){
				if(setting.cloneOnNewEdition()){
					String value = old_rt.getRuleSetting(setting).get();
					new_rt.getRuleSetting(setting).set(value);		
				}
			}
			
			newcategory.setRuleTemplate(new_rt);
			
			pl.work(1);
		}

		pl.end(null);
	}

	private void cloneLocations(Map<Integer, EditionDay> editionDayMap, ProgressListener pl) {
		
		// Four progress units: the database clone, contact persons, dorms and schedule tabs.
		pl.begin(T.T("Copying locations"), T.T("Copying locations"), 4);
		clone.runQuery(lastEdition, edition);
		pl.work(1);
		
		List<LocationContactPerson> persons = LocationContactPersonImpl.getByEdition(lastEdition);
		for(LocationContactPerson lcp : persons){
			// Each contact person keeps the same location object and has its name, title and four
			// phone numbers copied.
			LocationContactPerson newlcp = LocationContactPersonImpl.construct(edition, lcp.getLocation(), lcp.getNameString(), lcp.getTitle());
			newlcp.setPhones(lcp.getHomePhone(), lcp.getWorkPhone(), lcp.getMobilePhone(), lcp.getOtherPhone());
		}
		pl.work(1);
		
		List<Lodging> lodgings = LodgingImpl.getAllByEdition(lastEdition);
		for(Lodging lodging : lodgings){
			// The lodgings are the template's; each dorm set is recreated on the same lodging for
			// the new edition.
			List<Dorms> dorms = lodging.getDorms(lastEdition);
			for(Dorms dorm : dorms){				
				Dorms d = EntityFactory.construct(DormsImpl.class, lodging, edition);
				// All days of the new edition are added first; then each old dorm day that has a
				// copy is added as well.
				d.addAllDays(edition);
				d.setName(dorm.getName().get("name"));
				d.setSize(dorm.getSize());
				d.setDorms(dorm.getDorms());
				// Labels is the only dorm setting copied.
				d.getSetting("labels").set(dorm.getSetting("labels").get());
				for(EditionDay oldDay : dorm.getDays()){
					EditionDay day = editionDayMap.get(oldDay.getId());
					if(day != null){
						d.addDormsDay(day);						
					}					
				}
			}
		}
		pl.work(1);
		
		List<ScheduleTab> scheduleTabs = ScheduleTabImpl.getAll(lastEdition);
		for(ScheduleTab tab : scheduleTabs){
			ScheduleTabImpl newtab = EntityFactory.construct(ScheduleTabImpl.class, edition);
			newtab.setGroup(tab.getGroup());
			newtab.setName(tab.getNameString());
			newtab.setSplitAt(tab.getSplitAt());
			newtab.setRank(tab.getRank());
			// Arenas are shared with the template tab, not copied.
			for(Arena arena : tab.getArenas()){
				newtab.addArena(arena);
			}
		}
		pl.work(1);
		pl.end(null);		
	}

	/**
	 * Copies a form or sub-form recursively and returns the old-to-new shop products found
	 * anywhere in the tree.
	 */
	private Map<ShopProduct, ShopProduct> cloneForm(Form<?> newForm, Form<?> mold) throws Exception {		
		Map<ShopProduct, ShopProduct> oldToNewProducts = new HashMap<ShopProduct, ShopProduct>();
		EntityDescriptionWrapper.clone(mold, newForm);
		// The template's last revision XML is stored on the new form after its root id attribute
		// is rewritten to the new form's id.
		Document doc = mold.getLastRevision().getDatabaseXML();
		doc.getDocumentElement().setAttribute("id", newForm.getId() + "");
		newForm.setXML(doc);
		// Products and their variants are copied only for shopping sub-forms; each variant keeps
		// its gender, name and price.
		if(newForm instanceof ShoppingSubFormImpl){
			List<ShopProduct> products = ShopProductImpl.byForm((ShoppingSubFormImpl) mold);
			for(ShopProduct sp : products){
				ShopProduct newProduct = EntityFactory.construct(ShopProductImpl.class, newForm);
				oldToNewProducts.put(sp, newProduct);
				newProduct.setName(sp.getName().get("name"));
				newProduct.setProductType(sp.getProductType());
				List<ShopProductVariant> variants = sp.getVariants();
				for(ShopProductVariant variant : variants){
					ShopProductVariant newVariant = EntityFactory.construct(ShopProductVariantImpl.class, newProduct);
					newVariant.setGender(variant.getGender());
					newVariant.setName(variant.getName().get("name"));
					newVariant.setPrice(variant.getPriceObject());	
				}
			}
		}
		// Each old sub-form's class is requested on the new form with true as the second argument,
		// and recursion fills it in. Product maps from every level are merged into one result.
		for(SubForm<?,?> old_subform : mold.getSubForms()){
			Class<? extends SubFormImpl> clazz = (Class<? extends SubFormImpl>) old_subform.getClass();
			SubFormImpl new_subform = newForm.getSubForm(clazz, true);
			Map<ShopProduct, ShopProduct> result = cloneForm(new_subform, old_subform);
			oldToNewProducts.putAll(result);
		}
		return oldToNewProducts;
	}

	/**
	 * Searches three places in order: the template's sub-cups with the same sport, then the cup's
	 * sub-cup for that sport. Only if both miss does it construct a new one.
	 */
	private SubCup createSubCup(Sport sport) {
		for(SubCup sc : lastEdition.getSubCups()){
			if(sc.getSport().equals(sport)){
				return sc;
			}
		}    	
		SubCup sc = SubCupImpl.getByCupAndSport(cup, sport);
		if(sc != null){
			return sc;
		}
		return EntityFactory.construct(SubCupImpl.class, cup, sport);
	}	

	/**
	 * Returns the newest edition of the cup, by start date, that has a sub-cup for this sport, or
	 * the template when none does. For example, if the newest edition lacks the sport and the one
	 * before it has the sport, that earlier edition is returned.
	 */
	public Edition getLastEdition(Sport sport) {
		for(Edition edition : lastEditions){
			for(SubCup subcup : edition.getSubCups()){
				if(subcup.getSport().equals(sport)){
					return edition;
				}
			}
		}
		return lastEdition;
	}

	/**
	 * Takes effect only when called before build, since run keeps a name that is not null.
	 */
	public void setName(String name) {
		this.name = name;
	}	
}
