package modules.lodging.iface;

import common.EntityWrapper;
import common.name.Name;

import java.util.Date;
import java.util.List;
import java.util.Set;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.regman.iface.LodgingAlternative;

/**
 * <p>
 * This interface has as a purpose to be implemented by all entities who can be lodged,
 * i.e. registration clubs, teams and even referees. The lodging an represent a single team 
 * or a collection of teams.
 * </p>
 *
 */
public interface LodgingEntity<T extends Entity> extends Entity, EntityWrapper<T> {
	/**
	 * The alternative this lodger is booked under. The meal and restaurant calls on Lodging are
	 * keyed by it.
	 */
	public LodgingAlternative getLodgingAlternative();
	
	/**
	 * Notify that this lodging should eat at the given restaurant at the given time frame.
	 */
	public void shouldEatAt(Restaurant restaurant, Meal meal, 
			Date from, Date to, EditionDay day);

	/**
	 * Notify the eating lodger that this lodger should not eat at the given restaurant and
	 * the given meal at that day if the restaurant == null. Can be used to cancel a should eat at notification. 
	 * @param restaurant The restaurant the eatings should be canceled at, or null if any eatings over the given days
	 * 					should be cancelled.
	 * @param day the day that the eating should be cancelled.
	 */
	public void shouldNotEat(Restaurant restaurant, Meal meal, EditionDay day);
	/**
	 * Broader overloads of shouldNotEat: without a day, without meal and day, or by meal alone.
	 */
	public void shouldNotEat(Restaurant restaurant, Meal meal);
	public void shouldNotEat(Restaurant restaurant);
	public void shouldNotEat(Meal meal);

	/**
	 * Lodges this entity in the given dorms. X is passed as it stands.
	 */
	public void lodge(Dorms dorms, int X);
	public void unlodge();
	/**
	 * Picks a dorm number in the given dorms for this lodger. It returns Integer rather than int.
	 */
	public Integer chooseDormNbr(Dorms cupDorm);
	public List<Dorms> getDorms(); // the dorms this lodger is lodged at
	public int getPersons();
	
	/** Get a number of groups for this lodging entity.
	 */
	public int getGroups();
	public Name getName();
	
	/** Get the lodging this lodger can be lodged at. Maye contain multiple dorms.
	 */
	public Lodging getLodging();
	
	/** Get the first day that this lodging entity should start to be eaten on.
	 */
	public EditionDay getStartDay();
	
	/** Get the last day that this lodging entity should stop to be eaten on.
	 */
	public EditionDay getEndDay();

	/** Get the restaurants were this lodger wants to eat.
	 */
	public Set<Restaurant> getRestaurants();

	/**
	 * Restaurants for one meal in one edition, unlike getRestaurants() with no arguments.
	 */
	public Set<Restaurant> getRestaurants(Edition edition, Meal meal);
	/** Get the restaurant where this lodger eats the given meal on the given day.
	 * The result can be <code>null</code>.
	 */
	public Restaurant getRestaurant(Edition edition, Meal meal, EditionDay day);

	

	public Set<Meal> getMeals();
	/**
	 * One entry per meal eaten at a restaurant on a day; see Mealtime.
	 */
	public List<Mealtime> getMealTimes();

	
}
