/*
 * A restaurant location that reads, through prepared and cached SQL queries, which lodging
 * entities and lodgings eat which meal there, on which edition day and at which start and end
 * times. Most methods pass their arguments straight to a query, and the argument order must match
 * the order of the %d placeholders in that query's SQL. getStays also reads a day-ordered list of
 * sittings and, for each row, asks getLodgers who ate there. It then folds runs of days with equal
 * times and eaters into RestaurantStayImpl ranges.
 */
package modules.lodging.impl;

import common.HashListMap;
import common.Tuple;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.common.EntityTable;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.RestaurantStay;
import modules.regman.iface.LodgingAlternative;

@EntityTable(value="lodging.restaurants")
@Taint(Taints.location)
@Cached(Taints.location)
public class RestaurantImpl extends LocationImpl implements Restaurant{
	
	private static final long serialVersionUID = 6372635331896024699L;

	/**
	 * Placeholders are meal, restaurant and edition, in that order; rows are sorted by calendar
	 * day and then by times, which getStays needs in order to merge consecutive days.
	 */
	@Prepare
	@Cached({Taints.lodging,Taints.general, Taints.location})
	public static final Query getStays = new Query(RestaurantImpl.class,371675, "" +
			"SELECT DISTINCT ed.*, lee.dinnerTime, lee.dinnerEndTime FROM " +
			"		lodging.rel_lodgingEntitiesEat AS lee," +
			"		lodging.lodgingEntities AS le," +
			"		regman.lodgingAlternatives AS la," +
			"		cm.entityView_editionDays AS ed WHERE" +
			"			mealId = %d AND" +
			"			restaurantId = %d AND" +
			"			lee.entityId = le.id AND" +
			"			le.lodgingAlternativeId = la.id AND" +
			"			la.editionId = %d AND" +
			"			ed.id = lee.dayIndex " +
			"			ORDER BY year, month, day, dinnerTime, dinnerEndTime ");

	@Cached({Taints.lodging,Taints.general, Taints.location})
	public static final Query getDinnerTimes = new Query(RestaurantImpl.class,4, "" +
			"SELECT DISTINCT lee.dinnerTime AS time, lee.dinnerEndTime AS endTime FROM lodging.rel_lodgingEntitiesEat lee,\n" +
			"						lodging.lodgingEntities AS le,\n" +
			"						regman.lodgingAlternatives AS la\n" +
			"									\n" +
			"		WHERE mealId = %d AND\n" +
			"			lee.entityId = le.id AND\n" +
			"			le.lodgingAlternativeId = la.id AND\n" +
			"			la.editionId = %d AND\n" +
			"			restaurantId = %d\n" +
			"");
	/**
	 * The query lists placeholders for meal and restaurant, and the Filter adds an entityId
	 * condition.
	 */
	@Filter("entityId = %d")
	@Cached({Taints.lodging,Taints.general, Taints.location})
	public static final Query getDinnerTime = new Query(RestaurantImpl.class,5,
	"SELECT lee.dinnerTime AS time, entityId FROM lodging.rel_lodgingEntitiesEat AS lee\n" +
	"\tWHERE \n" +
	"		 mealId = %d AND\n" +
	"		 restaurantId = %d\n"+
	"--H\ufffdmta dinnertime (kalla f\ufffdr time) COALESCE -1\n");
	
	@Cached({Taints.lodging,Taints.general, Taints.location})
	public static final Query getDinnerEndTime = new Query(RestaurantImpl.class,6, "" +
	"SELECT lee.dinnerEndTime AS time FROM lodging.rel_lodgingEntitiesEat AS lee\n" +
	"\tWHERE entityId = %d AND\n" +
	"		 mealId = %d AND\n" +
	"		 restaurantId = %d\n"+
	"--H\ufffdmta dinnertime (kalla f\ufffdr time) COALESCE -1\n");
	
	/**
	 * The only placeholder is the restaurant, so this query takes no edition, day or meal into
	 * account.
	 */
	@Cached({Taints.location,Taints.lodging})
	public static final Query getLodgings = new Query(RestaurantImpl.class,7,
			"SELECT DISTINCT l.* FROM lodging.lodgings AS l, lodging.rel_lodgingsEat AS le" +
			"		WHERE le.lodgingId = l.id AND le.restaurantId = %d");

	@Cached({Taints.lodging,Taints.general, Taints.location})
	private static final Query getMealsByEdition = new Query(RestaurantImpl.class,8,
			"SELECT DISTINCT m.* " +
			"	FROM lodging.entityView_meals AS m, " +
			"		 lodging.rel_lodgingEntitiesEat AS lee," +
			"		 regman.lodgingAlternatives AS la, " +
			"		 lodging.lodgingEntities AS le" +
			"		WHERE  lee.mealId = m.id " +
			"			   AND la.editionId = %d " +
			"			   AND lee.restaurantId = %d" +
			"			   AND lee.entityId = le.id" +
			"			   AND le.lodgingAlternativeId = la.id");

	/**
	 * Placeholders run restaurant, meal, day index, edition, start time, end time; getStays passes
	 * its arguments in exactly this order.
	 */
	@Cached({Taints.lodging,Taints.general, Taints.location})
	public static final Query getLodgers = new Query(RestaurantImpl.class,9,
			"SELECT DISTINCT le.* FROM lodging.entityView_lodgingEntities AS le, \n" +
			"						  lodging.rel_lodgingEntitiesEat AS lee, \n" +
			"						  lodging.dorms AS d\n" +
			"		WHERE lee.entityId = le.id \n" +
			"			AND lee.restaurantId = %d" +
			"			AND lee.mealId = %d \n" +
			"			AND lee.dayIndex = %d\n" +
			"			AND d.editionId = %d" +
			"			AND lee.dinnerTime = %d AND lee.dinnerEndTime = %d" +
			"\n \n");
		
	/**
	 * The placeholder order is restaurant, meal, lodging alternative, day, start, end; the Java
	 * method below takes day before alternative, so its call reorders them.
	 */
	@Cached({Taints.location,Taints.lodging,Taints.general})
	public static final Query getLodgingsEating = new Query(RestaurantImpl.class,1021312,
			"SELECT DISTINCT l.* FROM lodging.entityView_lodgings AS l, lodging.rel_lodgingsEat AS le" +
			"		WHERE le.lodgingId = l.id AND le.restaurantId = %d AND mealId = %d AND lodgingAlternativeId = %d" +
			" AND dayIndex = %d AND dinnerTime = %d AND dinnerEndTime = %d");
	
	/**
	 * Rows come out ordered by meal id and then start time, so the times for each meal arrive in
	 * start order.
	 */
	@Cached({Taints.location,Taints.lodging,Taints.general})
	public static final Query getMealsAndTimes = new Query(RestaurantImpl.class,111231,"SELECT DISTINCT m.*, le.dinnerTime AS letime, le.dinnerEndTime AS leendtime FROM lodging.meals AS m, lodging.rel_lodgingsEat AS le" +
	"		WHERE le.mealId = m.id AND le.restaurantId = %d AND le.dayIndex = %d ORDER BY m.id, le.dinnerTime");

	public RestaurantImpl(DataSet rs) {
		super(rs);
	}

	/**
	 * Each row is one day with one time slot. A run of consecutive rows grows into a single stay
	 * while the times and the set of eaters stay the same. For example, day 1 at 18–20, day 2 at
	 * 18–20 with the same eaters, then day 4 at 18–20 gives two stays: day 1 to day 2, and day 4
	 * to day 4. An empty result gives an empty list.
	 */
	public List<RestaurantStay> getStays(Edition edition, Meal meal) {
		DataSet ds = getStays.runQuery(meal, this, edition);
		List<RestaurantStay> stays = new ArrayList<RestaurantStay>();
		if(ds.next()){
			EditionDay fromDay = (EditionDay)ds.getEntity();
			long dinnerTime = ds.getLong("dinnerTime");
			long dinnerEndTime = ds.getLong("dinnerEndTime");
			// The eaters are compared as sets, so their order and any duplicates from the query do
			// not split a stay.
			Set<LodgingEntity> eaters = new HashSet<LodgingEntity>(getLodgers.getEntities(LodgingEntity.class, this,meal,fromDay,edition,dinnerTime,dinnerEndTime));
			EditionDay toDay = (EditionDay)ds.getEntity();
			boolean found = false;
			while(ds.next()){
				long tmpFrom = ds.getLong("dinnerTime");
				long tmpEnd = ds.getLong("dinnerEndTime");
				EditionDay tmpToDay = (EditionDay)ds.getEntity();
				Set<LodgingEntity> tmpEaters =  new HashSet<LodgingEntity>(getLodgers.getEntities(LodgingEntity.class, this, meal, tmpToDay, edition, tmpFrom, tmpEnd));
				// a gap between days closes the current stay
				if(tmpToDay.getDayDiff(toDay) > 1){
					// This closes the stay at toDay, which is still the previous row's day, and
					// opens a new one. The fields now match the current row, so the time and eater
					// check below does not close it again.
					stays.add(new RestaurantStayImpl(fromDay,toDay,edition,this,meal,dinnerTime,dinnerEndTime));
					fromDay = tmpToDay;
					dinnerTime = tmpFrom;
					dinnerEndTime = tmpEnd;
					eaters = tmpEaters;
				}
				// A change of start time, end time or eaters on a day that follows on ends the
				// current stay at the previous day, and the current row starts a new one.
				if(dinnerTime != tmpFrom || dinnerEndTime != tmpEnd || !tmpEaters.equals(eaters)){
					stays.add(new RestaurantStayImpl(fromDay,toDay,edition,this,meal,dinnerTime,dinnerEndTime));
					fromDay = tmpToDay;
					dinnerTime = tmpFrom;
					dinnerEndTime = tmpEnd;
					eaters = tmpEaters;
					found = false;
				}else{
					found = false;
				}
				// Only after both checks is the current day taken as the end of the open stay.
				toDay = tmpToDay;
			}
			// The stay that is still open when the rows run out is added here, so a single row
			// gives a one-day stay.
			if(!found){
				stays.add(new RestaurantStayImpl(fromDay,toDay,edition,this,meal,dinnerTime,dinnerEndTime));
			}
		}
		return stays;
	}

	/**
	 * The meal's own default times always go in first. The LinkedHashSet drops database rows equal
	 * to a slot already present. The list is then sorted by start time only, and because the sort
	 * is stable, equal starts keep the order they were added in. For example, a default of (18,20)
	 * and rows (17,19) and (18,20) give [(17,19),(18,20)].
	 */
	public List<Tuple<Long, Long>> getDinnerTimes(Meal meal, Edition e) {
		Set<Tuple<Long,Long>> times = new LinkedHashSet<Tuple<Long,Long>>();
		times.add(Tuple.create(meal.getDinnerTime(),meal.getDinnerEndTime()));
		DataSet ds = getDinnerTimes.runQuery(meal,e,this);
		while(ds.next()){
			times.add(Tuple.create(ds.getLong("time"),ds.getLong("endTime")));
		}
		List<Tuple<Long, Long>> ts = new ArrayList<Tuple<Long, Long>>(times);
		Collections.sort(ts,new Comparator<Tuple<Long, Long>>(){
			public int compare(Tuple<Long, Long> o1, Tuple<Long, Long> o2) {
				return o1.getFirst().compareTo(o2.getFirst());
			}
		});
		return ts;
		
	}

	public long getDinnerTime(LodgingEntity<?> le,Meal meal) {
		return getDinnerTime.getLongValue(le, meal, this);
	}

	public long getDinnerEndTime(LodgingEntity<?> le,Meal meal) {
		return getDinnerEndTime.getLongValue(le,meal,this);
				
	}

	@Override
	public Location getLocation() {
		// A restaurant has no location of its own; it reports the location of its parent.
		return getParent().getLocation();
	}

	public List<Lodging> getLodgings() {
		return getLodgings.getEntities(Lodging.class, this);
	}

	public List<Meal> getMeals(Edition edition) {
		return getMealsByEdition.getEntities(Meal.class,edition,this);
	}

	/**
	 * Each row adds its meal together with one (start, end) pair, so a meal served in two sittings
	 * that day maps to two pairs.
	 */
	public HashListMap<Meal, Tuple<Long, Long>> getMeals(EditionDay day) {
		DataSet ds = getMealsAndTimes.runQuery(this,day);
		HashListMap<Meal,Tuple<Long,Long>> list = new HashListMap<Meal, Tuple<Long, Long>>();
		while(ds.next()){
			list.add((Meal)ds.getEntity(),Tuple.create(ds.getLong("letime"),ds.getLong("leendtime")));
		}
		return list;
	}

	public List<Lodging> getLodgingsEating(Meal meal, EditionDay day,
			LodgingAlternative la, long startTime, long endTime) {
		return getLodgingsEating.getEntities(Lodging.class, this, meal, la, day, startTime, endTime);
	}

	
}
