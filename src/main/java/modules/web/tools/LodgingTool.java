/*
 * Gives web views lodging data for teams and registration clubs, and builds lodging texts in the
 * request's language. Each instance reads edition, sub-cup, language, cup and session guard from
 * the WebRequest it was built with, so one tool serves one request. The club methods pair each
 * lodging entity with each of the club's teams as (item, team id) tuples. The participant-fee
 * texts all resolve a key through a composite name that carries the form's fee naming strategy.
 */
package modules.web.tools;

import common.Tuple;
import common.cache.Cached;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingType;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Mealtime;
import modules.lodging.iface.Restaurant;
import modules.lodging.impl.LodgingEntityImpl;
import modules.lodging.impl.LodgingTypeImpl;
import modules.lodging.impl.MealImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class LodgingTool {
	/**
	 * Cached query for the lodging entity rows linked to one team through the club-team relation
	 * table. The %d takes the team id, and cached results are tied to the lodging, location and
	 * general taints.
	 */
	@Cached( { Taints.lodging, Taints.location, Taints.general })
	private static final Query query_getTeamLodging= new Query(LodgingTool.class, 0,
			("SELECT lodgingEntities.* "+
					"\tFROM lodging.entityView_lodgingEntities AS lodgingEntities, lodging.rel_lodgingclubteams AS rel "+
					"\tWHERE lodgingEntities.id = rel.lodgingEntityId "+
					"\tAND rel.teamid = %d"));
	
	private WebRequest wr;
	
	public LodgingTool(WebRequest web2Request){
		this.wr = web2Request;
	}
	/**
	 * Collected in a HashSet, so a lodging reached through several of the team's entities is kept
	 * once, as far as Lodging's equality allows.
	 */
	public Set<Lodging> getLodgingsForTeam(Team team){
		Set<Lodging> lodgings = new HashSet<Lodging>();
		for(LodgingEntity entity : LodgingEntityImpl.getLodgingEntitiesByTeam(team)){
			lodgings.add(entity.getLodging());
		}
		return lodgings;
	}
	/**
	 * Both overloads give the analyzer the request's current edition, sub-cup and session guard,
	 * so the result depends on the request as well as on the club or team.
	 */
	public LodgingAnalyzer getLodgingAnalyzer(NameClub club){
		return new LodgingAnalyzer(club,wr.getEdition(),wr.getSubCup(), wr.getSessionGuard());
	}
	public LodgingAnalyzer getLodgingAnalyzer(Team team){
		return new LodgingAnalyzer(team,wr.getEdition(),wr.getSubCup(), wr.getSessionGuard());
	}
	/**
	 * Pairs each of the club's lodging entities with each of its teams: two entities and three
	 * teams give six tuples, and each lodging repeats once per team.
	 */
	public List<Tuple<Lodging,Integer>> getLodgingsForRegistrationClub(RegistrationClub club){
		List<Tuple<Lodging,Integer>> lodgings = new ArrayList<Tuple<Lodging,Integer>>();
		for(LodgingEntity<RegistrationClub> le : LodgingEntityImpl.getLodgingEntities(club)){
			for(Team team : club.getTeams())
				lodgings.add(Tuple.create(le.getLodging(), team.getId()));
		}
		return lodgings;
	}
	
	public List<Meal> getAllMeals(){
		return MealImpl.getAll();
	}
	
	public List<Tuple<Restaurant,Integer>> getRestaurantsForRegistrationClub(RegistrationClub club){
		List<Tuple<Restaurant,Integer>> restaurants = new ArrayList<Tuple<Restaurant,Integer>>();
		// Nested over entities, every meal, that entity's restaurants for the club's edition and
		// meal, and the teams. One entity, two meals with one restaurant each and two teams give
		// four tuples, and a restaurant serving both meals appears twice per team.
		for(LodgingEntity<RegistrationClub> le : LodgingEntityImpl.getLodgingEntities(club)){
			for(Meal meal : getAllMeals()){
				Set<Restaurant> rests = le.getRestaurants(club.getEdition(), meal);
				for(Restaurant rest : rests)
					for(Team team : club.getTeams()){
						restaurants.add(Tuple.create(rest,team.getId()));
					}
			}
		}
		return restaurants;
	}
	
	public LodgingAnalyzer.MealSchedule getSchedule(List<Mealtime> mealtimes){
		return new LodgingAnalyzer.MealSchedule(mealtimes);
	}
	
	/**
	 * The instance overloads narrow down to the lodging sub-form and take the language from the
	 * request before calling the static version.
	 */
	public String translateWithParticipantFee(RegClubPostWrapper rcpw, String key){
		LodgingSubFormImpl form = rcpw.getForm().getTeamSubForm().getLodgingSubForm();
		return translateWithParticipantFee(form,key);
	}
	
	public String translateWithParticipantFee(RegClubFormImpl form, String key){		
		return translateWithParticipantFee(form.getTeamSubForm().getLodgingSubForm(),key);
	}
	public String translateWithParticipantFee(LodgingSubFormImpl form, String key){		
		Language lang = wr.getLanguage();
		return translateWithParticipantFee(form,key,lang);
	}
	/**
	 * Resolves key in lang with three parameters on the composite name: the fee naming strategy,
	 * its short code and the cup name. The cup is reached from the sub-form through two parent
	 * forms to the edition's cup.
	 */
	public static String translateWithParticipantFee(LodgingSubFormImpl form, String key, Language lang){		
		LodgingSubFormImpl.ParticipantFeeNameStrategy strategy = form.getParticipantFeeNameStrategy().getEnum();
		CompositeName name = new CompositeName();
		name.add("strategy",strategy);
		name.add("strategyCode",strategy.shortName());
		name.add("cup",form.getParentForm().getParentForm().getEdition().getCup().getName());
		return name.text(key).get(lang);
	}
	
	/**
	 * Returns false at once when the cup lacks the lodging-persons module. Otherwise it returns
	 * true for the first team not marked removed that asks for lodging persons, and false when
	 * none does or there are no teams.
	 */
	public boolean shouldCollectLodgingPersons(RegClubPostWrapper rcpw){
		if(wr.getCup().uses(Cup.Modules.lodgingPersons)){
			PostCollection<TeamSubPostWrapper> teams = wr.getSessionGuard().getTeams(rcpw).without("removed");
			for(TeamSubPostWrapper tspw : teams){
				if(tspw.shouldCollectLodgingPersons())
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Joins the translated booking word and the participant-fee term with one space. Unlike
	 * translateWithParticipantFee, this composite name gets no cup name.
	 */
	public String getAddLodgingTitle(RegClubPostWrapper rcpw, List<LodgingAlternative> alts, Category category) {
		Language lang = wr.getLanguage();
		String boka = Name.translate("Web.Edit.LodgingTask.AddLodgingLink.Book").get(lang);

		LodgingSubFormImpl form =  rcpw.getForm().getTeamSubForm().getLodgingSubForm();		
		LodgingSubFormImpl.ParticipantFeeNameStrategy strategy = form.getParticipantFeeNameStrategy().getEnum();
		CompositeName name = new CompositeName();
		name.add("strategy",strategy);
		name.add("strategyCode",strategy.shortName());
		String participantFee = name.text("Web.Edit.ParticipantFees").get(lang); 
		
		return boka + " " + participantFee;
	}
	public List<LodgingType> getLodgingTypes(){
		return LodgingTypeImpl.SQLAll.getEntities(LodgingType.class);
	}
	
	/**
	 * Prefers the form's own description in the lodging task title context. A null, empty or
	 * whitespace-only description falls back to the Web.Edit.Lodging.Title translation with the
	 * participant-fee parameters.
	 */
	public String getLodgingTitle(LodgingSubFormImpl form) {
		String title = EntityDescriptionWrapper.describe(form,EntityDescriptionWrapper.EntityDescriptionContext.LodgingTaskTitle).get(wr.getLanguage());
		if(StringUtils.isBlank(title))
			title = translateWithParticipantFee(form, "Web.Edit.Lodging.Title");
		return title;
	}
}
