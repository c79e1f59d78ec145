package modules.lodging.iface;

import common.HashListMap;
import common.Tuple;

import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.regman.iface.LodgingAlternative;

/** A certain location where a lodger (i.e. a team) can buy food besides it's 
 * place of lodging.
 */
public interface Restaurant extends Location {
	
	/**
	 * Gets the restaurant stays at the restaurant for the given edition and meal.
	 */
	public List<RestaurantStay> getStays(Edition edition, Meal meal);
	/**
	 * One start and end pair per dinner time of the meal in the edition.
	 */
	public List<Tuple<Long, Long>> getDinnerTimes(Meal meal, Edition edition);
	/**
	 * Start and end time at which the given lodger eats the meal here.
	 */
	public long getDinnerTime(LodgingEntity<?> lodger, Meal meal);
	public long getDinnerEndTime(LodgingEntity<?> lodger, Meal meal);
	/** Get all the lodgings this restaurant serves.
	 */
	public List<Lodging> getLodgings();
	
	/** Get the meals that are eaten at this restaurant at the given edition.
	 */
	public List<Meal> getMeals(Edition edition);
	/**
	 * For each meal served on the day, its start and end times.
	 */
	public HashListMap<Meal, Tuple<Long, Long>> getMeals(EditionDay day);
	/**
	 * Get the lodgings that should eat the given meal at this restaurant on the given day
	 * within the given time frame.
	 */
	public List<Lodging> getLodgingsEating(Meal meal, EditionDay day, LodgingAlternative lodger, long startsAt, long endsAt);
	
}
