/*
 * Runs the last step of a wizard that either builds a new edition of a cup or adds sports to an
 * existing edition, copying most setup from an earlier edition. The chapters fill in name, date,
 * play days, other days and sports through the public setters. finish then creates the edition,
 * its days and stages, and a subcup for each new sport, and copies categories, forms, lodging,
 * transport, meals, referee costs, discounts and licenses. Old-to-new maps filled in early steps
 * are read by later steps, so the order of the copy steps matters. If any step throws, the error
 * is logged, the user may delete the edition, and finish returns false.
 */
package renterio.wizard.newedition;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.prosperworks.CopperManager;
import common.search.SearchTagWrapper;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.AssociationRegister;
import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.LocationContactPerson;
import modules.common.iface.Setting;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LocationContactPersonImpl;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LeagueStage;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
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
import modules.cup.util.CupBuilder;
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
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.RegClubForm;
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
import modules.regman.impl.forms.FormImpl;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.impl.shop.ShopProductVariantImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleTab;
import modules.schedule.impl.ScheduleTabImpl;

import org.w3c.dom.Document;

import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;
import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.Wizard;
import renterio.wizard.newedition.edition.EditionChapter;
import renterio.wizard.newedition.subcup.SubcupChapter;

public class CreateEditionWizard extends Wizard {
	
	@Taint private static final Query clone = new Query(CreateEditionWizard.class, 2, "SELECT cm.cloneEditions(0,%d,%d)");
	@Taint private static final Query smallbind = new Query(CreateEditionWizard.class, 3, "SELECT cm.relate_editionsubcup(0,%d,%d)\n");
	/**
	 * Sorts by start date descending, so the newest edition of the cup comes first.
	 * getLastEdition(Sport) relies on this order when it picks the first match.
	 */
	private static final Query getLastEdition = new Query(CreateEditionWizard.class, 4, "SELECT * FROM cm.entityView_editions WHERE cupId = %d ORDER BY startDate desc");
	private static final Query getLastCategories = new Query(CreateEditionWizard.class, 5, "SELECT * FROM public.entities, cm.categories, cm.rel_editionCategories \n" +
			"	WHERE public.entities.id = cm.categories.id \n" +
			"		AND public.entities.id = cm.rel_editionCategories.categoryId \n" +
			"		AND cm.rel_editionCategories.subCupId  = %d \n" +
			"		AND cm.rel_editionCategories.editionId = %d\n");
	private static final Query getAllCategories = new Query(CreateEditionWizard.class, 6, "SELECT * FROM public.entities, cm.categories, cm.rel_editionCategories, cm.editions \n" +
			"	WHERE public.entities.id = cm.categories.id \n" +
			"		AND public.entities.id = cm.rel_editionCategories.categoryId \n" +
			"		AND cm.rel_editionCategories.editionId = editions.id AND editions.cupId = %d\n");
	public static final Query getCategory = new Query(CreateEditionWizard.class, 7,"SELECT * FROM cm.entityView_categories WHERE name = '%s' AND shortName = '%s'\n" +
			" AND cupId = %d AND age=%d AND gender='%s'");
	public static final Query getOldCategory = new Query(CreateEditionWizard.class, 8,"SELECT * FROM cm.entityView_categories WHERE cupId = %d AND age=%d AND gender='%s'");
	@Cached({Taints.lodging,Taints.general})
	public static final Query getMeals = new Query(CreateEditionWizard.class, 9, "SELECT le.*, m.id AS mealId, ed.id AS dayId FROM lodging.entityView_Meals AS m,\n" +
			"					lodging.rel_lodgingsEat AS le, cm.entityView_editionDays AS ed\n" +
			"				WHERE le.editionId = %d AND le.lodgingId = %d AND\n" +
			"					le.mealId = m.id AND \n" +
			"					le.dayIndex = ed.id");
	
	// Generella uppgifter
	private String name;
	/**
	 * Fallback start date, used only when no play days are chosen. getYear also reads it when both
	 * day lists are empty.
	 */
	private Calendar date;
	/**
	 * Play days and other days are kept apart. _finish merges and sorts them, and marks only
	 * entries found in this list as play days.
	 */
	private List<Calendar> playDays = new ArrayList<Calendar>();
	private List<Calendar> otherDays = new ArrayList<Calendar>();
	private List<Sport> sports = new ArrayList<Sport>();
	// Uppgifter som ska kopieras
	private boolean keepLocations = true;
	private boolean keepLodgingAlternatives = true;
	private boolean keepForms = true;
	private boolean keepRefereeSalaries = true;
	private boolean keepDorms = true;
	private boolean keepFood = true;
	private boolean keepProducts = true;
	
	// Huvudobjekt
	private Cup cup;
	/**
	 * Edition the copies are taken from. For a cup it is the newest existing edition; for an
	 * existing edition it is that edition's previous one, and it may be null.
	 */
	private Edition lastEdition;
	/**
	 * Every edition of the cup, newest first. getLastEdition(Sport) searches it for a donor of one
	 * sport's data.
	 */
	private List<Edition> lastEditions;
	private Edition edition;
	
	/**
	 * Starting from a cup means no edition exists yet, so the edition chapter runs first to
	 * collect name and days.
	 */
	public CreateEditionWizard(Cup cup){
		this.cup = cup;
		this.lastEdition = (Edition) getLastEdition.getEntity(cup);
		this.lastEditions = getLastEdition.getEntities(Edition.class, cup);
		setChapters(new EditionChapter(this), new SubcupChapter(this), new FinishChapter(this, GUI.getSystemTriade()[1]));
	}
	/**
	 * Starting from an existing edition skips the edition chapter, so _finish only adds subcups.
	 * The edition itself is taken out of lastEditions so it can't act as its own donor.
	 */
	public CreateEditionWizard(Edition edition){
		this.cup = edition.getCup();
		this.edition = edition;
		this.lastEdition = edition.getPrevious();
		this.lastEditions = getLastEdition.getEntities(Edition.class, cup);
		this.lastEditions.remove(edition);
		setChapters(new SubcupChapter(this), new FinishChapter(this, GUI.getSystemTriade()[1]));
	}
	
	public Cup getCup(){
		return this.cup;
	}

	@Override
	public void cancel(){}

	@Override
	public boolean finish() {
		try{
			return _finish();
		}
		catch(RuntimeException e){
			throw e;
		}
	}
	
	/**
	 * Stages: (1) if no edition exists, build it with its days and stages and copy locations from
	 * lastEdition; (2) make a subcup for each new sport and copy categories and forms; (3) for a
	 * new edition only, copy lodging, team types, transport and meals; (4) copy referee costs,
	 * discounts and licenses; (5) send notifications.
	 */
	private boolean _finish() {
		// Maps an old edition-day id to its new EditionDay. Dorms, lodging alternatives, transport
		// and meals all use it to move day references.
		Map<Integer, EditionDay> editionDayMap = new HashMap<Integer, EditionDay>();
		Map<Stage, Stage> oldToNewStages = new HashMap<Stage, Stage>();
		boolean createdNewEdition = false;
		try{
			if(this.edition == null){
				this.edition = EntityFactory.construct(EditionImpl.class, this.cup);
				createdNewEdition = true;
				this.edition.setName(this.name);
				EditionSettingsImpl es = EntityFactory.construct(EditionSettingsImpl.class, edition);
				es.setDefaultValues();
				
				cup.addModule(Cup.Modules.jreg);
				cup.useModule(Cup.Modules.jreg);
				cup.addModule(Cup.Modules.inbox);
				cup.useModule(Cup.Modules.inbox);
				
				// Skapa dagar
				if(getDayCount() == 0){
					this.edition.setStartDate(this.date.getTime());
				}
				else{
					// For example, play days D3 and D4 plus other day D2 sort to D2, D3, D4. The
					// start date becomes D2, three days are added, and D3 and D4 are marked as
					// play days.
					List<Calendar> days = new ArrayList<Calendar>(this.playDays);
					days.addAll(this.otherDays);
					Collections.sort(days);
					
					this.edition.setStartDate(days.get(0).getTime());
					Iterator<EditionDay> oldDays = (lastEdition != null) ? lastEdition.getEditionDays().iterator() : null;
					for(Calendar c : days){
						EditionDay ed = this.edition.addEditionDay(c.getTime());
						if(this.playDays.contains(c)){
							ed.setPlayday(true);
						}
						if(oldDays != null && oldDays.hasNext())
							editionDayMap.put((Integer)oldDays.next().getId(),ed);
					}
				}
				
				if(lastEdition != null){
					// Pairs old and new days by position, replacing the pairs made above. If the
					// old edition has more days, the extra ones all map to the last new day: old
					// A,B,C,D with new X,Y,Z gives D to Z. If the new edition has no days, the
					// entries map to null.
					Iterator<EditionDay> new_days_it = edition.getEditionDays().iterator();
					List<EditionDay> old_days = lastEdition.getEditionDays();
					EditionDay new_day = null;
					for(EditionDay old_day : old_days){
						if(new_days_it.hasNext())
							new_day = new_days_it.next();
						editionDayMap.put(old_day.getId(),new_day);
					}
					
					AssociationRegister.copy(lastEdition, edition);
					
					PaymentSettingsImpl.copyToEdition(lastEdition, edition);
					
					// Kopiera platser, kontaktpersoner
					
					if(keepLocations){
						// The database clone runs before the contact persons are rebuilt, because
						// those persons are tied to the new edition.
						clone.runQuery(lastEdition, edition);
						List<LocationContactPerson> persons = LocationContactPersonImpl.getByEdition(lastEdition);
						for(LocationContactPerson lcp : persons){
							LocationContactPerson newlcp = LocationContactPersonImpl.construct(edition, lcp.getLocation(), lcp.getNameString(), lcp.getTitle());
							newlcp.setPhones(lcp.getHomePhone(),lcp.getWorkPhone(),lcp.getMobilePhone(),lcp.getOtherPhone());
						}
						
						// Kopiera övernattning
						
						List<Lodging> lodgings = LodgingImpl.getAllByEdition(lastEdition);
						if(keepDorms){
							for(Lodging lodging : lodgings){
								List<Dorms> dorms = lodging.getDorms(lastEdition);
								for(Dorms dorm : dorms){
									// Each dorm is rebuilt on the same lodging for the new
									// edition. Old dorm days with no mapped new day are dropped.
									Dorms d = EntityFactory.construct(DormsImpl.class, lodging, edition);
									d.addAllDays(edition);
									d.setName(dorm.getName().get("name"));
									d.setSize(dorm.getSize());
									d.setDorms(dorm.getDorms());
									d.getSetting("labels").set(dorm.getSetting("labels").get());
									for(EditionDay olddays : dorm.getDays()){
										EditionDay newdays = editionDayMap.get(olddays.getId());
										if(newdays != null)
											d.addDormsDay(newdays);
									}
								}
							}
						}
						List<ScheduleTab> scheduleTabs = ScheduleTabImpl.getAll(lastEdition);
						for(ScheduleTab tab : scheduleTabs){
							ScheduleTabImpl newtab = EntityFactory.construct(ScheduleTabImpl.class, edition);
							newtab.setGroup(tab.getGroup());
							newtab.setName(tab.getNameString());
							newtab.setSplitAt(tab.getSplitAt());
							newtab.setRank(tab.getRank());
							for(Arena arena : tab.getArenas()){
								newtab.addArena(arena);
							}
						}
					}
				}
				
				if(lastEdition != null){
					// Two passes: the first builds every new stage, so the second can link
					// transitions to any target stage whatever its rank or order.
					for(Stage oldstage : lastEdition.getStages()){
						Stage newstage = oldstage.getType().construct(cup);
						newstage.setName(oldstage.getName().get("name"));
						newstage.setRank(oldstage.getRank());
						oldToNewStages.put(oldstage, newstage);
					}
					for(Stage oldstage : lastEdition.getStages()){
						Stage newstage = oldToNewStages.get(oldstage);
						Transitions oldtransitions = oldstage.getTransition();
						Transitions newtransitions = newstage.getTransition();
						for(Transitions.StageLink link : oldtransitions.getLinks()){
							Stage newTargetStage = oldToNewStages.get(link.getTargetStage());
							newtransitions.addLink(newTargetStage.getId(),link.getDivisionSize(),link.getMaxTeamRank(),link.getTransitionType().toString());
						}
					}
					edition.setInitialStage(oldToNewStages.get(lastEdition.getInitialStage()));
					edition.setGameTemplate(lastEdition.getGameTemplate());
				}
				else{
					// With no earlier edition, the edition gets one conference stage and the
					// conference game template.
					Stage stage = Stage.StageType.conference.construct(cup);
					stage.setName(T.T("Gruppspel"));
					edition.setInitialStage(stage);
					edition.setGameTemplate(Edition.GameTemplates.conference);
				}
				
			}
			
			Map<LocalCategory,LocalCategory> oldToNewCategories = new HashMap<LocalCategory,LocalCategory>();
			Map<Integer,LodgingAlternative> oldToNew_lodgingAlternatives = new HashMap<Integer,LodgingAlternative>();
			Map<LodgingAlternativeExtra,LodgingAlternativeExtra> oldToNew_lodgingAlternativeExtras = new HashMap<LodgingAlternativeExtra,LodgingAlternativeExtra>();
			Map<TeamType,TeamType> oldToNewTeamTypes = new HashMap<TeamType,TeamType>();
			Map<TransportAlternative,TransportAlternative> oldToNewTransportAlternatives = new HashMap<TransportAlternative,TransportAlternative>();
			Map<CupForm, CupForm> oldToNewForms = new HashMap<CupForm, CupForm>();
			Map<ShopProduct, ShopProduct> oldToNewProducts = new HashMap<ShopProduct, ShopProduct>();
			List<SubCup> subcups = new ArrayList<SubCup>();
			
			/**
			 * Skapa subcups
			 * Register
			 */
			
			for(Sport sport : sports){
				// Sports that already have a subcup in this edition are skipped. Only newly added
				// subcups enter the subcups list that later steps walk.
				SubCup subcup = edition.getSubCup(sport);
				if(subcup != null)
					continue;
				subcup = createSubCup(sport);
				subcups.add(subcup);
				// Relates the edition to the subcup. This is needed because createSubCup may
				// return a subcup reused from an earlier edition or found by cup and sport.
				smallbind.runQuery(edition, subcup);
				
				Tournament tournament = TournamentImpl.getOrMake(edition, subcup);
				if(lastEdition != null) {
					// Price settings come from the newest edition that has this sport, not always
					// from lastEdition.
					Tournament lastTournament = TournamentImpl.get(getLastEdition(sport), subcup);
					if(lastTournament != null) {
						CustomerPriceSettings cps = CustomerPriceSettingsImpl.byTournament(lastTournament);
						if(cps != null) {
							cps.clone(tournament);
						}
					}
					
					
				}
				// Pending forms are allowed only while the standard form is built and approved,
				// then the switch is reset.
				FormImpl.allowPending(true);
				StandardFormImpl form = CupBuilder.createForm(this.edition, subcup);
				form.setStatus(Revision.Status.APPROVED);
				FormImpl.allowPending(false);

				edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Application_Stop);
				// League editions get only the Application_Stop tag. Other stage types also get
				// the lot, results, lodging and scheduling tags.
				if(!(edition.getInitialStage() instanceof LeagueStage)) {
					edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Lot_started);
					edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Results_started);
					edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Lodging_started);
					edition.tagEditionStatus(subcup, Edition.EditionStatusTags.Scheduling_started);
				}
				/*
				 * Flytta över tidigare used locations, både på area-nivå och på plats-nivå men inte arena-nivå.
				 */
				if(lastEdition != null) {
					// Locations of type area are not indexed themselves; each of their children is
					// indexed for the new edition and subcup instead.
					List<LocationImpl> locations = LocationImpl.getEarth().getChildren(LocationImpl.class, lastEdition);
					for(Location location : locations) {
						if(location.supportsFeature(Capability.Feature.Area)) {
							for(Location child : location.getChildren(LocationImpl.class, lastEdition)) {
								SearchTagWrapper stw = new SearchTagWrapper(child);
								stw.index(edition, subcup);
							}
						} else {
							SearchTagWrapper stw = new SearchTagWrapper(location);
							stw.index(edition, subcup);
						}
						
					}
					
					
					
					/*
					 * Slut pa used arenas.
					 */
					
					
					Tournament lastTournament = TournamentImpl.get(lastEdition,subcup);
					if(lastTournament != null){
						List<LocalCategory> oldcategories = lastTournament.getRegistrationCategories();
						for(LocalCategory oldcategory : oldcategories){
							// Each old registration category gets a new cup-level category with a
							// local view bound to this edition and subcup. Fields are copied, but
							// full is reset to false.
							CategoryImpl c = EntityFactory.construct(CategoryImpl.class, cup);
							LocalCategory newcategory = c.getLocal(subcup,edition);
							newcategory.bind(this.edition, subcup);
							newcategory.setAge(oldcategory.getAge());
							newcategory.setFull(false);
							newcategory.setGender(oldcategory.getGender());
							newcategory.setInvitational(oldcategory.isInvitational());
							newcategory.setName(oldcategory.getNameString());
							newcategory.setPrice(oldcategory.getPriceObject());
							newcategory.setShortName(oldcategory.getShortName());
							newcategory.setTeamLimit(oldcategory.getTeamLimit());
							newcategory.setAllowedAssociationTypes(oldcategory.getAllowedAssociationTypes());
							oldToNewCategories.put(oldcategory, newcategory);
							
							// copy rulesettings
							{
								RuleTemplate old_rt = oldcategory.getRuleTemplate();
								// The new rule template starts with defaults. When the old
								// category had a template, every setting is then overwritten with
								// the old value, so a null template leaves the defaults alone.
								RuleTemplateImpl new_rt = EntityFactory.construct(RuleTemplateImpl.class, edition.getCup());
								RuleTemplateImpl.setDefaults(new_rt);
								if(old_rt != null){
									for(RuleTemplate.Settings setting : RuleTemplate.Settings.values()){
										String value = old_rt.getRuleSetting(setting).get();
										new_rt.getRuleSetting(setting).set(value);
									}
								}
								newcategory.setRuleTemplate(new_rt);
							} // ends rule settings
						}
					}
				}
				// From here to the end of the loop, this local lastEdition is the newest edition
				// with this sport and hides the field. Forms may therefore come from a different
				// edition than the categories above.
				Edition lastEdition = getLastEdition(sport);
				if(lastEdition != null){
					CupForm refereeForm = null;
					CupForm regForm = null;
					if(this.keepForms){
						List<CupForm> forms = CupFormImpl.getCupForms(lastEdition.getId(),subcup.getId());
						for(CupForm oldForm : forms){
							// If several forms match, the last one of each kind is kept.
							if(oldForm instanceof RegClubForm)
								regForm = oldForm;
							if(oldForm instanceof LocalRefereeForm)
								refereeForm = oldForm;
							// Builds a new form of the same runtime class as the old one, so
							// subclasses such as referee or club forms keep their type.
							CupForm newForm = (CupForm) EntityFactory.construct((Class) oldForm.getClass(), edition, subcup);
							oldToNewForms.put(oldForm,newForm);
							newForm.setName(oldForm.getName().get("name"));
							FormImpl.allowPending(true);
							newForm.init();
							try {
								// Products built while cloning are collected here. The discount
								// step later uses them to move product ids.
								oldToNewProducts.putAll(this.cloneForm(newForm,oldForm));
								if(newForm instanceof RegClubFormImpl) {
									((RegClubFormImpl) newForm).useIndividualSpecialFood().set(true);
								}
								newForm.setStatus(Revision.Status.APPROVED);
							} catch (Exception e) {
								Logga.Crash(e);
								throw new RuntimeException(e);
							}
							FormImpl.allowPending(false);
							
						}
					}
				} // ends lastEdition reg forms
				// Runs once per new subcup.
				MealAlternativeImpl.ensureStandardMeal(edition);
			} // ends subcup loop
			
			
			// Only a freshly created edition gets these copies. Adding sports to an existing
			// edition leaves its lodging, team types, transport and meals as they are.
			if(keepLodgingAlternatives && this.lastEdition != null && createdNewEdition){
				List<LodgingAlternative> las = LodgingAlternativeImpl.get(this.lastEdition);
				for(LodgingAlternative old_la : las){
					LodgingAlternative new_la = EntityFactory.construct(LodgingAlternativeImpl.class, old_la.getName().get("name"), old_la.getLodgingType(), edition); 
					EntityDescriptionWrapper.clone(old_la, new_la);
					List<Category> cs = old_la.getCategories();
					for(Category oldCategory : cs){
						// A category is carried over only if it belonged to the old edition and a
						// new category was made for it in the subcup loop. Other categories are
						// logged and dropped.
						if(oldCategory.isBoundTo(lastEdition) && oldToNewCategories.containsKey(oldCategory)){
							new_la.addCategory(oldToNewCategories.get(oldCategory));
						}
						else{
							Logga.Debug("CreateEdition", "Excluded category " + oldCategory.getNameString());
						}
					}

					// If the old start or end day has no mapping, the first or last day of the new
					// edition is used instead.
					EditionDay startDay = editionDayMap.get(old_la.getStartDay().getId());
					if(startDay != null)
						new_la.setStartDay(startDay);
					else
						new_la.setStartDay(Util.first(edition.getEditionDays()));
					EditionDay endDay = editionDayMap.get(old_la.getEndDay().getId());
					if(endDay != null)
						new_la.setEndDay(endDay);
					else
						new_la.setEndDay(Util.last(edition.getEditionDays()));
					new_la.setDeposit(old_la.getDeposit());
					new_la.setPersons(old_la.getPersons());
					new_la.setPrice(old_la.getPriceObject());
					new_la.setIsForReferees(old_la.isForReferees());
					new_la.setMaxResidents(old_la.getMaxResidents());
					new_la.setDetails(old_la.getDetails());
					new_la.setFull(false);
					new_la.setHasFixedPrice(old_la.hasFixedPrice());
					new_la.setMayChooseLodging(old_la.mayChooseLodging());
					new_la.setRoomSize(old_la.getRoomSize());
					new_la.setMaxBookingsPerTeam(old_la.getMaxBookingsPerTeam());
					new_la.setMaxTeams(old_la.getMaxTeams());
					new_la.setMinBookings(old_la.getMinBookings());
					new_la.setMustApply(old_la.mustApply());
					new_la.setRank(old_la.getRank());
					oldToNew_lodgingAlternatives.put(old_la.getId(), new_la);
				}
				List<LodgingAlternativeExtra> olds = LodgingAlternativeExtraImpl.getByEdition(this.lastEdition);
				for(LodgingAlternativeExtra old : olds){
					// Extras are found through the old alternative's id, so every alternative must
					// be copied before this loop.
					LodgingAlternative new_alt = oldToNew_lodgingAlternatives.get(old.getLodgingAlternative().getId());
					LodgingAlternativeExtraImpl new_extra = LodgingAlternativeExtraImpl.create(new_alt);
					new_extra.setName(old.getNameString());
					EntityDescriptionWrapper.clone(old, new_extra);
					new_extra.setPrice(old.getPriceObject());
					new_extra.setLimitation(old.getLimitation());
					oldToNew_lodgingAlternativeExtras.put(old, new_extra);
				}
				Collection<TeamType> teamtypes = TeamTypeImpl.getAll(this.lastEdition);
				for(TeamType old_tt : teamtypes){
					TeamTypeImpl new_tt = EntityFactory.construct(TeamTypeImpl.class, edition, old_tt.getNameString());
					new_tt.setPrimaryLodgingType(old_tt.getPrimaryLodgingType());
					new_tt.setRank(old_tt.getRank());
					EntityDescriptionWrapper.clone(old_tt, new_tt);
					LodgingAlternative oldPrimAlt = old_tt.getPrimaryLodgingAlternative();
					if(oldPrimAlt != null){
						LodgingAlternative newPrimAlt = oldToNew_lodgingAlternatives.get(oldPrimAlt.getId());
						new_tt.setPrimaryLodgingAlternative(newPrimAlt);
					}
					List<LodgingAlternative> alts = LodgingAlternativeImpl.get(old_tt);
					for(LodgingAlternative alt : alts){
						// Only alternatives of lastEdition are looked up in the map. Alternatives
						// from other editions are logged and skipped.
						if(alt.getEdition().getId() == lastEdition.getId()){
							LodgingAlternative new_la = oldToNew_lodgingAlternatives.get(alt.getId());
							new_la.addTeamType(new_tt);
						}
						else{
							Logga.Debug("CreateEdition", "Excluded alterantive " + alt.getNameString());
						}
					}
					new_tt.setAutoBook(old_tt.shouldAutoBook());
					new_tt.setRequireLodgingAlternatives(old_tt.shouldRequireLodgingAlternatives());
					for(LodgingAlternative alt : old_tt.getRequiredLodgingAlternatives()){
						if(alt.getEdition().getId() == lastEdition.getId()){
							LodgingAlternative new_la = oldToNew_lodgingAlternatives.get(alt.getId());
							new_tt.setLodgingAlternativeRequired(new_la, true);
						}
						else{
							Logga.Debug("CreateEdition", "Excluded alterantive " + alt.getNameString());
						}
					}
					for(Category cat : old_tt.getCategories()){
						if(cat.isBoundTo(lastEdition)){
							LocalCategory new_cat = oldToNewCategories.get(cat);
							if(new_cat != null)
								new_tt.addCategory(new_cat);
							else
								Logga.Debug("CreateEdition", "When adding cats to tt, cat was not in new categories: " + cat.getNameString());
						}
						else{
							Logga.Debug("CreateEdition", "Excluded category " + cat.getNameString());
						}
					}
					oldToNewTeamTypes.put(old_tt, new_tt);
				}
				
				List<TransportAlternative> tas = TransportAlternativeImpl.get(lastEdition);
				for(final TransportAlternative old_ta : tas){
					TransportAlternativeImpl new_ta = EntityFactory.construct(TransportAlternativeImpl.class, old_ta.getNameString(), edition);
					EntityDescriptionWrapper.clone(old_ta, new_ta);
					//copy prices
					new_ta.setArrivalJourneyPrice(old_ta.getArrivalJourneyPrice());
					new_ta.setDepartureJourneyPrice(old_ta.getDepartureJourneyPrice());
					new_ta.setReturnJourneyPrice(old_ta.getReturnJourneyPrice());
					new_ta.setHasReturnJourneyPrice(old_ta.hasReturnJourneyPrice());
					new_ta.setHasSingleJourneyPrice(old_ta.hasSingleJourneyPrice());
					new_ta.setRank(old_ta.getRank());
					//copy days
					for(EditionDay d : old_ta.getArrivalEditionDays()){
						// Arrival and departure days go through editionDayMap, so day references
						// are moved to the matching new days.
						new_ta.addArrivalEditionDay(editionDayMap.get(d.getId()));
					}
					for(EditionDay d : old_ta.getDepartureEditionDays()){
						new_ta.addDepartureEditionDay(editionDayMap.get(d.getId()));
					}
					for (TravelCenter tc : old_ta.getTravelCenters())
						new_ta.addTravelCenter(tc);
					oldToNewTransportAlternatives.put(old_ta, new_ta);
				}
				
				
				
				if(keepFood){
					List<Lodging> lodgings = LodgingImpl.getAllByEdition(lastEdition);
					for(Lodging lodging : lodgings){
						// Each meal row reuses the same restaurant and meal entities but points to
						// the new lodging alternative and the new day. Rows whose day or
						// alternative was not mapped are skipped.
						DataSet ds = getMeals.runQuery(lastEdition, lodging);
						while(ds.next()){
							int oldDayId = ds.getInt("dayId");
							int oldMealId = ds.getInt("mealId");
							int restaurantId = ds.getInt("restaurantId");
							int oldLaId = ds.getInt("lodgingAlternativeId");
							long dinnerTime = ds.getLong("dinnerTime");
							long dinnerEndTime = ds.getLong("dinnerEndTime");
							LodgingAlternative new_la = oldToNew_lodgingAlternatives.get(oldLaId);
							if(editionDayMap.containsKey(oldDayId) && new_la != null){
								lodging.shouldEatAt(	EntityFactory.get(restaurantId, RestaurantImpl.class) ,
																			new_la ,
																			EntityFactory.get(oldMealId, MealImpl.class),
																			dinnerTime,
																			dinnerEndTime,
																			edition,
																			editionDayMap.get(oldDayId));
							}
						}
					}
				}
			}
			
			// Runs only for subcups added in this run. Here lastEdition is the field again, not
			// the per-sport edition.
			if(lastEdition != null){
				for(SubCup subcup : subcups){
					if(this.keepRefereeSalaries){
						List<RefereeCost> costs = RefereeCostImpl.getByEditionAndSubcup(lastEdition,subcup);
						for(RefereeCost old_cost : costs){
							RefereeCost new_cost = (RefereeCost) EntityFactory.construct((Class) old_cost.getClass(), edition, subcup);
							new_cost.setCost(old_cost.getCost());
							new_cost.setMode(old_cost.getMode());
							new_cost.setRefereePosition(old_cost.getRefereePosition());
							for(Category cat : old_cost.getCategories()){
								if(cat.isBoundTo(lastEdition)){
									new_cost.addCategory(oldToNewCategories.get(cat));
								}
								else{
									Logga.Debug("CreateEdition", "Excluded category " + cat.getNameString());
								}
							}
							for(Stage stage : old_cost.getStages()){
								Stage newstage = oldToNewStages.get(stage);
								if(newstage != null)
									new_cost.addStage(newstage);
							}
							for(LodgingAlternative alt : old_cost.getLodgingAlternatives()){
								// A null entry is copied as null rather than skipped, so the cost
								// keeps the same list of alternatives.
								if(alt == null){
									new_cost.addLodgingAlternative(null);
									continue;
								}
								new_cost.addLodgingAlternative(oldToNew_lodgingAlternatives.get(alt.getId()));
							}
						}
					}
					// Discounts are copied only for the first form of the subcup in lastEdition.
					// The new form is found through oldToNewForms, which is filled only when
					// keepForms is true.
					CupForm regForm = Util.first(CupFormImpl.getCupForms(lastEdition.getId(),subcup.getId()));
					if(regForm != null){
						CupForm newRegForm = oldToNewForms.get(regForm);
						List<FormDiscountFactory> discountFactories = FormDiscountFactory.getAllFormDiscounts(regForm);
						for(FormDiscountFactory old_df : discountFactories){
							DiscountFactoryImpl new_df = EntityFactory.construct(old_df.getClass(), newRegForm);
							new_df.setAmount(old_df.amount());
							
							for(java.util.Map.Entry<String, Setting> entry : old_df.getSettings().entrySet()){
								// Any setting whose key contains "date" and holds a positive time
								// is moved forward one calendar year, e.g. a timestamp in one year
								// becomes the same moment a year later. Zero or negative values
								// are copied unchanged.
								if(entry.getKey().contains("date")){
									long i = entry.getValue().getLong();
									if(i > 0){
										Calendar cal = Calendar.getInstance();
										cal.setTimeInMillis(i);
										cal.add(Calendar.YEAR, 1);
										new_df.getSetting(entry.getKey()).set(cal.getTimeInMillis());
									}
									else{
										new_df.getSetting(entry.getKey()).set(entry.getValue().get());
									}
								}
								else{
									new_df.getSetting(entry.getKey()).set(entry.getValue().get());
								}
							}
							// Each old entity id is looked up in every old-to-new map in turn, and
							// a later match overwrites an earlier one. Lodging type and name club
							// ids are kept as they are. An id with no match stays -1, is reported,
							// and is left out.
							for(Integer old_id : old_df.getEntityIds()){
								int new_id = -1;
								for(java.util.Map.Entry<Integer,? extends Entity> entry : oldToNew_lodgingAlternatives.entrySet()){
									if(entry.getKey() == old_id.intValue()){
										new_id = entry.getValue().getId();
									}
								}
								for(java.util.Map.Entry<? extends Entity,? extends Entity> entry : oldToNewCategories.entrySet()){
									if(entry.getKey().getId() == old_id.intValue()){
										new_id = entry.getValue().getId();
									}
								}
								
								for(java.util.Map.Entry<? extends Entity,? extends Entity> entry : oldToNewProducts.entrySet()){
									if(entry.getKey().getId() == old_id.intValue()){
										new_id = entry.getValue().getId();
									}
								}
								
								for(java.util.Map.Entry<? extends Entity,? extends Entity> entry : oldToNewTeamTypes.entrySet()){
									if(entry.getKey().getId() == old_id.intValue()){
										new_id = entry.getValue().getId();
									}
								}
								
								for(java.util.Map.Entry<? extends Entity,? extends Entity> entry : oldToNew_lodgingAlternativeExtras.entrySet()){
									if(entry.getKey().getId() == old_id.intValue()){
										new_id = entry.getValue().getId();
									}
								}
								
								if(EntityFactory.get(old_id, LodgingTypeImpl.class) != null)
									new_id = old_id;
								
								if(EntityFactory.get(old_id, NameClubImpl.class) != null)
									new_id = old_id;
								
								if(new_id == -1){
									System.err.println("Could find match for id " + old_id);
									continue;
								}
								new_df.addEntityId(new_id);
							}
						}
					}
					
					List<License> oldLicenses = LicenseImpl.getLicenses(lastEdition, subcup);
					for(License lic : oldLicenses){
						LicenseImpl.construct(lic.getNameString(),edition,subcup);
					}
				}
				
			}
			
			
			
			
			for(SubCup subcup : subcups)
				RefereeCostImpl.getBaseCost(edition, subcup); // populate priser
			
			// Notifications go out only after every copy step has succeeded. A new edition gets
			// the creation notices, an existing one a change notice, and the donor edition is also
			// reported as changed.
			IntercomManager.me().onEditionChanged(edition);
			IntercomManager.me().event("Edition", "Created").edition(edition).send();
			if(createdNewEdition){
				EditionBuilder.sendMailNoticeToStefan(edition);
				CopperManager.me().onEditionCreated(edition);
			}
			else{
				CopperManager.me().onEditionChanged(edition);
			}
			if(lastEdition != null){
				CopperManager.me().onEditionChanged(lastEdition);
			}
			return true;
		}
		catch(Exception e){
			Logga.Crash(e);
			if(this.edition != null){
				int res = QuestionDialog.openQuestion("Failed", "CreateEditionWizard crashed. Remove edition?", "Yes", "NO");
				if(res == 0) this.edition.remove();
			}
			else{
				MessageDialog.openMessage("Failed", "Kunde inte skapa utgåva. Säg till Kalle");
			}
			return false;
		}
	}
	
	/**
	 * Copies the description and the XML of the mold's last revision into newForm, with the root
	 * id attribute set to newForm's id. Products and their variants are copied only for shopping
	 * subforms when keepProducts is true. It then recurses into each subform, getting or making
	 * one of the same class, and merges all product maps.
	 */
	private Map<ShopProduct,ShopProduct> cloneForm(Form<?> newForm, Form<?> mold) throws Exception{
		Map<ShopProduct,ShopProduct> oldToNewProducts = new HashMap<ShopProduct,ShopProduct>();
		
		EntityDescriptionWrapper.clone(mold, newForm);
		Document doc = mold.getLastRevision().getDatabaseXML();
		doc.getDocumentElement().setAttribute("id", newForm.getId() + "");
		newForm.setXML(doc);
		
		if(newForm instanceof ShoppingSubFormImpl && this.keepProducts){
			List<ShopProduct> products = ShopProductImpl.byForm((ShoppingSubFormImpl)mold);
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
		
		for(SubForm<?, ?> old_subform : mold.getSubForms()){
			Class<? extends SubFormImpl> clazz = (Class<? extends SubFormImpl>) old_subform.getClass();
			SubFormImpl new_subform  = newForm.getSubForm(clazz, true);
			Map<ShopProduct,ShopProduct> result = cloneForm(new_subform, old_subform);
			oldToNewProducts.putAll(result);
			
		}
		
		return oldToNewProducts;
	}
	
	/**
	 * Reuses the subcup from lastEdition with the same sport first, then any subcup of the cup for
	 * that sport, and constructs a new one only when neither exists.
	 */
	private SubCup createSubCup(Sport sport){
		if(lastEdition != null)
			for(SubCup sc : lastEdition.getSubCups())
				if(sc.getSport().equals(sport))
					return sc;
		
		SubCup sc = SubCupImpl.getByCupAndSport(cup, sport);
		if(sc != null) return sc;
		
		return EntityFactory.construct(SubCupImpl.class, cup, sport);
	}
	

	@Override
	public String getLabel() {
		return T.T("Skapa ny utgåva");
	}
	
	@Override
	public void start(){}
	
	// Huvudruta
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Calendar getCalendar() {
		return this.date;
	}
	
	public void setCalendar(Calendar date) {
		this.date = date;
	}
	
	// Grensnitt för subCup

	public List<Sport> getSports(){
		return this.sports;
	}
	
	public void clearSports(){
		this.sports.clear();
	}
	
	public void addSport(Sport sport){
		this.sports.add(sport);
	}
	
	public Edition getLastEdition(){
		return this.lastEdition;
	}
	
	public List<Edition> getLastEditions(){
		return this.lastEditions;
	}
	
	public boolean hasSports(){
		return !this.sports.isEmpty();
	}
	
	public Edition getEdition(){
		return this.edition;
	}
	
	/**
	 * Counts play days only. _finish uses a zero count to skip creating edition days.
	 */
	public int getDayCount(){
		return this.playDays.size();
	}
	
	/**
	 * Checks whether the earliest of all chosen days is a play day. Returns false when no days are
	 * chosen.
	 */
	public boolean isFistDayPlayDay(){
		List<Calendar> days = new ArrayList<Calendar>(this.playDays);
		days.addAll(this.otherDays);
		Collections.sort(days);
		if(days.isEmpty()) return false;
		return this.playDays.contains(days.get(0));
	}
	
	
	public List<Calendar> getPlayDays(){
		return this.playDays;
		
	}
	
	public List<Calendar> getOtherDays(){
		return this.otherDays;
		
	}
	
	/**
	 * Year of the earliest chosen day. With no days it falls back to the date field, which must
	 * then be set.
	 */
	public int getYear(){
		List<Calendar> days = new ArrayList<Calendar>(this.playDays);
		days.addAll(this.otherDays);
		Collections.sort(days);
		if(days.isEmpty()) return this.date.get(Calendar.YEAR);
		return days.get(0).get(Calendar.YEAR);
	}
	public Calendar getDate(){
		return this.date;
	}
	
	/**
	 * Returns the first edition, newest first, that has a subcup of this sport. If none does, it
	 * falls back to lastEdition, which may be null.
	 */
	public Edition getLastEdition(Sport sport) {
		for(Edition edition : this.lastEditions)
			for(SubCup subcup : edition.getSubCups())
				if(subcup.getSport().equals(sport))
					return edition;
		return this.lastEdition;
	}
}
