/*
 * Represents a lodged entity: a row from lodging.entityView_lodgingEntities that links another
 * entity, found by entityId, to a lodging alternative. It answers questions about that entity's
 * dorms, lodging, restaurants and mealtimes through static SQL queries. Read queries carry @Cached
 * and write queries carry @Taint, and both use the Taints.lodging_entityId key. The lodging is
 * taken from the first dorm. A restaurant lookup first tries the entity's own meal relation, then
 * the lodging's rule for the alternative. The cache-key methods scope every key to the cup id of
 * the current Context.
 */
package modules.lodging.impl;

import com.squareup.okhttp.internal.Util;

import common.HashListMap;
import common.Tuple;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;
import modules.cup.impl.EditionDayImpl;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Mealtime;
import modules.lodging.iface.Restaurant;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

/**
 * Subclasses fix T, the type that getEntity returns through an unchecked cast of whatever
 * EntityFactory.get yields for entityId.
 */
@EntityTable("lodging.lodgingEntities")
public abstract class LodgingEntityImpl<T extends Entity> 
extends EntityImpl implements LodgingEntity<T>{

	private static final long serialVersionUID = -7424290513374650726L;
	
	/**
	 * Finds the dorms linked to this entity through the rel_dormLodgings join table.
	 */
	@Cached(Taints.lodging_entityId)
	@CachedId(0) private static final Query getDorms = new Query(LodgingEntityImpl.class, 0,
			"SELECT d.* FROM lodging.entityView_dorms AS d,\n" +
			"				lodging.rel_dormLodgings AS dl\n" +
			"		WHERE dl.dormId = d.id AND dl.entityId = %d\n");
	/**
	 * Six placeholders in order: this, restaurant, meal, start date, end date, day. %tQ formats
	 * each Date as milliseconds since the epoch.
	 */
	@Taint(Taints.lodging_entityId)
	@TaintId(0) private static final Query shouldEatAt = new Query(LodgingEntityImpl.class, 1,
			"SELECT lodging.relate_lodgingEntitiesEat(0, %d, %d, %d, %tQ, %tQ, %d)");
	/**
	 * The three unrelate queries take four, three and two arguments, which match the shouldNotEat
	 * overloads from the most specific down.
	 */
	@Taint(Taints.lodging_entityId)
	@TaintId(0) private static final Query shouldNotEat = new Query(LodgingEntityImpl.class, 2,
			"SELECT lodging.unrelate_lodgingEntitiesEat(0, %d, %d, %d,%d)");
	@Taint(Taints.lodging_entityId)
	@TaintId(0) private static final Query shouldNotEat2 = new Query(LodgingEntityImpl.class, 3,
			"SELECT lodging.unrelate_lodgingEntitiesEat(0, %d, %d, %d)");
	@Taint(Taints.lodging_entityId)
	@TaintId(0) private static final Query shouldNotEat3 = new Query(LodgingEntityImpl.class, 1981723,
			"SELECT lodging.unrelate_lodgingEntitiesEat(0, %d, %d)");
	@Cached(Taints.lodging_entityId)
	@CachedId(0) private static final Query query_getLodgingEntity = new Query(LodgingEntityImpl.class, 4,
			"SELECT * FROM lodging.entityView_lodgingEntities WHERE entityId = %d");
	@Cached({Taints.lodging_entityId, Taints.location})
	@CachedId({0,-1}) private static final Query query_getRestaurantByDay = new Query(LodgingEntityImpl.class, 5,
			"SELECT rest.* FROM lodging.entityView_restaurants AS rest, " +
			"lodging.rel_lodgingEntitiesEat AS rel " +
			"	WHERE rel.restaurantId = rest.id AND rel.entityId = %d" +
			" AND rel.mealId = %d AND rel.dayIndex = %d");

	@Cached({Taints.lodging_entityId, Taints.location})
	@CachedId({0,-1}) private static final Query query_getRestaurants = new Query(LodgingEntityImpl.class, 6,
	"SELECT rest.* FROM lodging.entityView_restaurants AS rest, lodging.rel_lodgingEntitiesEat AS rel " +
	"	WHERE rel.restaurantId = rest.id AND rel.entityId = %d AND rel.mealId = %d");
	/**
	 * Joins every meal relation row with its restaurant in one result set, so getMealTimes can
	 * build the restaurant and the mealtime from the same row.
	 */
	@Cached({Taints.lodging_entityId, Taints.location})
	@CachedId({0,-1}) private static final Query getMealtimes = new Query(LodgingEntityImpl.class, 7,
			"SELECT lee.*, r.* FROM lodging.rel_lodgingEntitiesEat AS lee," +
			"			   lodging.entityView_restaurants AS r" +
			"		WHERE r.id = lee.restaurantId AND lee.entityId = %d " +
			"	ORDER BY lee.restaurantId, lee.mealId," +
			" lee.dinnerTime, lee.dinnerEndTime, lee.dayIndex");
	@Taint(Taints.lodging_entityId)
	@TaintId(0) private static final Query unlodge = new Query(LodgingEntityImpl.class, 8,
			"SELECT lodging.unlodge(0,%d)");
	/**
	 * DISTINCT removes duplicate entities when the join matches more than one relation row for the
	 * team.
	 */
	@Cached(Taints.lodging) private static final Query query_byTeam = new Query(LodgingEntityImpl.class, 9,
			"SELECT DISTINCT le.* FROM lodging.entityView_lodgingEntities AS le, lodging.rel_lodgingClubTeams AS rel " +
			"WHERE le.id = rel.lodgingEntityId AND rel.teamId = %d");

	/**
	 * Returns every lodging entity row whose entityId matches the given entity, so one entity can
	 * have several.
	 */
	public static List<LodgingEntity> getLodgingEntities(Entity e) {
		return query_getLodgingEntity.getEntities(LodgingEntity.class, e);
	}

	/**
	 * Id of the wrapped entity, not the inherited id of this row; both appear in the error message
	 * in getEndDay.
	 */
	protected int entityId;
	private int lodgingAlternativeId;

	public static List<LodgingEntity> getLodgingEntitiesByTeam(Team team) {
		return query_byTeam.getEntities(LodgingEntity.class, team);
	}
	
	/**
	 * Jämför detta med {@link LodgingEntityImpl#getLodgingEntitiesByTeam}, som också returnerar  {@link LodgingEntity}
	 * Kan i nuläget bara hantera klubbar
	 */
	public static LodgingRegClubImpl getLodgingEntityByTeamAndLodging(RegistrationClub club, Team team,
			LodgingAlternative alternative, Lodging l) {
		// Find-or-create: the first entity of the team whose lodging and alternative both match is
		// reused. Util.equal treats two nulls as equal. A match of another concrete type makes the
		// cast throw ClassCastException.
		for(LodgingEntity entity : getLodgingEntitiesByTeam(team)){
			if(Util.equal(entity.getLodging(), l) && Util.equal(entity.getLodgingAlternative(), alternative)){
				return (LodgingRegClubImpl) entity;
			}
		}
		// With no match, a new club entity is built, the team is moved onto it, and only then is
		// it lodged in the alternative's edition.
		LodgingRegClubImpl newClub = EntityFactory.construct(LodgingRegClubImpl.class, club, alternative);
		newClub.moveHere(team);
		l.lodge(alternative.getEdition(), newClub);
		return newClub;
	}

	/**
	 * The data set must contain entityId and lodgingAlternativeId columns next to those that
	 * EntityImpl reads.
	 */
	public LodgingEntityImpl(DataSet ds){
		super(ds);
		this.entityId = ds.getInt("entityId");
		this.lodgingAlternativeId = ds.getInt("lodgingAlternativeId");
	}
	public LodgingAlternative getLodgingAlternative() {
		return LodgingAlternativeImpl.SQL.getEntity(lodgingAlternativeId);
	}
	public T getEntity() {
		return (T) EntityFactory.get(entityId);
	}
	/**
	 * Builds a new DormsImpl for each row on every call. The list is empty, never null, when there
	 * are no dorms.
	 */
	public List<Dorms> getDorms(){
		DataSet ds = getDorms.runQuery(this);
		List<Dorms> dorms = new ArrayList<Dorms>();
		while(ds.next()){
			Dorms d = new DormsImpl(ds);
			dorms.add(d);
		}
		return dorms;
	}
	public void shouldEatAt(Restaurant restaurant, Meal meal, Date when, Date to, EditionDay day){
		shouldEatAt.runQuery(this, restaurant, meal, when, to, day);
	}
	
	public void shouldNotEat(Restaurant restaurant, Meal meal, EditionDay day){
		shouldNotEat.runQuery(this,restaurant, meal, day);
	}

	public void shouldNotEat(Restaurant restaurant, Meal meal) {
		shouldNotEat2.runQuery(this,restaurant, meal);
	}
	public void shouldNotEat(Restaurant restaurant) {
		shouldNotEat3.runQuery(this, restaurant);
	}
	public void shouldNotEat(Meal meal) {
		shouldNotEat3.runQuery(this, meal);
	}
	
	/**
	 * persons calls getPersons each time its value is read, so the count shown is current when the
	 * name is rendered, not when it is built.
	 */
	public Name getName() {
		CompositeName name = new CompositeName(NameHolder.entity(entityId));
		name.add("alternative", NameHolder.entity(LodgingAlternativeImpl.SQL, lodgingAlternativeId));
		name.add("entity", NameHolder.entity(entityId));
		name.add("persons", new NameValueHolder(){

			@Override
			public String get() {
				return ""+getPersons();
			}});
		return name;
	}
	/**
	 * Returns null when there are no dorms. If the dorms belong to different lodgings, only the
	 * first one's lodging counts.
	 */
	public Lodging getLodging() {
		List<Dorms> dorms = getDorms();
		if(dorms.isEmpty())
			return null;
		return dorms.get(0).getLodging();
	}
	/**
	 * Runs the full mealtime query and keeps distinct restaurants, so a restaurant serving several
	 * meals appears once.
	 */
	public Set<Restaurant> getRestaurants() {
		Set<Restaurant> rests = new HashSet<Restaurant>();
		for(Mealtime time : getMealTimes()){
			rests.add(time.getRestaurant());
		}
		return rests;
	}
	/**
	 * Makes one lookup per edition day, each with its own fallback. Days that resolve to no
	 * restaurant are left out.
	 */
	public Set<Restaurant> getRestaurants(Edition edition, Meal meal) {
		Set<Restaurant> rests = new HashSet<Restaurant>();
		for(EditionDay day : edition.getEditionDays()){
			Restaurant rest = getRestaurant(edition, meal, day);
			if(rest != null){
				rests.add(rest);
			}
		}
		return rests;
	}
	/**
	 * An explicit row for the meal and day wins. The fallback is used only when that row is
	 * missing and an edition is given. Example: no row, edition given, and no dorms gives null;
	 * with dorms, the lodging chooses by alternative.
	 */
	public Restaurant getRestaurant(Edition edition, Meal meal, EditionDay day) {
		Restaurant restaurant = query_getRestaurantByDay.getEntity(this, meal, day);
		if(restaurant == null && edition != null){
			Lodging lodging = getLodging();
			if(lodging == null){
				return null;
			}
			restaurant =  lodging.getRestaurant(edition, meal, day, getLodgingAlternative());
		}
		return restaurant;
	}
	/**
	 * A missing end day is reported on stderr but null is still returned to the caller.
	 */
	public EditionDay getEndDay() {
		EditionDay day = getLodgingAlternative().getEndDay();
		if(day == null){
			System.err.println("endday is null in LodgingEntityImpl(id: "+id+", entityid: " + entityId +"). ");
		}
		return day;
	}
	public List<Mealtime> getMealTimes(){
		DataSet ds = getMealtimes.runQuery(this);
		List<Mealtime> mealtimes = new ArrayList<Mealtime>();
		getLodgingAlternative().getEdition();
		while(ds.next()){
			// The restaurant is built from the joined columns of the current row, and the meal and
			// day are then looked up by id. dayIndex is used as an EditionDay entity id.
			Restaurant restaurant = EntityFactory.create(ds);
			long dinnerTime = ds.getLong("dinnerTime");
			long dinnerEndTime = ds.getLong("dinnerEndTime");
			Meal meal = MealImpl.SQL.getEntity(ds.getInt("mealId"));
			EditionDay day = EditionDayImpl.SQL.getEntity(ds.getInt("dayIndex"));
			mealtimes.add(new MealtimeImpl(day, dinnerEndTime, dinnerTime, meal, restaurant, this));
		}
		return mealtimes;
	}
	/**
	 * Holds distinct meals across all mealtimes, whatever the restaurant or day.
	 */
	public Set<Meal> getMeals(){
		Set<Meal> meals = new HashSet<Meal>();
		for(Mealtime time : getMealTimes()){
			meals.add(time.getMeal());
		}
		return meals;
	}
	public EditionDay getStartDay(){
		return getLodgingAlternative().getStartDay();
	}
	
	public void unlodge(){
		unlodge.runQuery(this);
	}
	/**
	 * Ignores the column names: any change yields the same key for this row's id, which is also
	 * the removal key.
	 */
	public CacheKey[] getChangeCacheKey(String... column) {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[]{new CacheKey(cupId, Taints.lodging_entityId, id)};
	}
	public CacheKey[] getRemoveCacheKey() {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[]{new CacheKey(cupId, Taints.lodging_entityId, id)};
	}

	/**
	 * Ignores the parameters and uses 0 in place of a row id under the lodging_entityId taint.
	 */
	public static CacheKey[] getCreateCacheKey(List<?> parameters){
		int cupId = Context.getContext().getCupId();
		return new CacheKey[]{new CacheKey(cupId, Taints.lodging_entityId,0)};
	}
	/**
	 * Uses the broader Taints.lodging key, the same one under which query_byTeam is cached.
	 */
	public static CacheKey[] getFetchCacheKey(List<?> parameters){
		int cupId = Context.getContext().getCupId();
		return new CacheKey[]{new CacheKey(cupId, Taints.lodging)};
	}
	public Integer chooseDormNbr(Dorms dorm) {
		return getEmptyDormNbr(dorm.getLodgers());
	}
	/**
	 * Returns the first key, in the map's key iteration order, whose list of lodgers is empty, or
	 * null when every number is taken. Example: {1:[x], 2:[], 3:[]} iterated in that order gives
	 * 2.
	 */
	protected static Integer getEmptyDormNbr(HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers) {
		for(int nbr : lodgers.keySet()){
			if(lodgers.get(nbr).isEmpty()){
				return nbr;
			}
		}
		return null;
	}
	/**
	 * Unlike getEmptyDormNbr, collects every empty number and returns an empty list instead of
	 * null when none are free.
	 */
	protected static List<Integer> getEmptyDormNbrs(
			HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>> lodgers) {
		List<Integer> empty = new ArrayList<Integer>();
		for(int nbr : lodgers.keySet()){
			if(lodgers.get(nbr).isEmpty()){
				empty.add(nbr);
			}
		}
		return empty;
	}
}
