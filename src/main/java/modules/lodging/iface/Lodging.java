package modules.lodging.iface;

import common.HashListMap;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.forms.team.TeamSubFormImpl;

/**
 * Class that represents a lodging location.
 * 
 * This lodging consists of a number of dorms
 * and has a type of lodging (school/hotel/cabins/hostel).
 */
public interface Lodging extends Location {

	/**
	 * One of the kinds that LodgingType can tell apart: hotel, school, cabins or hostel.
	 */
	public LodgingType getLodgingType();

	/**
	 * Notify that the persons staying at the give lodging alternative, i.e. a 
	 * team, a registration club, a contract, the given group of persons should eat at
	 * the given restaurant. The given dorm day is considered to be the day the given
	 * person is lodged at the hotel.
	 * @param restaurant
	 * @param lodger The set of lodging alternative
	 * @param startsAt
	 * @param endsAt
	 */
	public void shouldEatAt(Restaurant restaurant, LodgingAlternative lodger, Meal meal, 
			long startsAt, long endsAt, Edition edition, EditionDay cupDay);

	/**
	 * Counterpart of shouldEatAt for one meal, day and lodging alternative.
	 */
	public void removeMeal(Meal meal, Edition edition, EditionDay month, LodgingAlternative lodger);
	
	public List<Meal> getMeals(Edition edition, EditionDay day, LodgingAlternative alt);
	public HashListMap<LodgingAlternative, Meal> getLodgingAlternativeMeals(Edition edition, EditionDay day);
	/**
	 * Start and end of the meal for the alternative on that day, as long values.
	 */
	public long getDinnerTime(Edition edition, Meal meal, EditionDay day, LodgingAlternative alt);
	public long getDinnerEndTime(Edition edition, Meal meal, EditionDay day, LodgingAlternative alt);
	/** Get the restaurant where the given lodging alternative eats the given meal on the given day.
	 */
	public Restaurant getRestaurant(Edition edition, Meal meal, EditionDay day, LodgingAlternative lodger);
	
	/** Get the dorms of this lodging for the given edition.
	 */
	public List<Dorms> getDorms(Edition edition);
	/**
	 * Dorms of the edition narrowed to the given stay.
	 */
	public List<Dorms> getDorms(Edition edition, Stay stay);
	public List<Dorms> getLodgingDorms(Edition edition);
	public List<Dorms> getDorms(Edition edition, String booked);

	/** Get the stays that have been registered for the given edition.
	 * 
	 * @param edition
	 */
	public List<Stay> getStays(Edition edition);

	/**
	 * Compare getStays, which returns only the registered stays.
	 */
	public List<Stay> getPossibleStays(Edition edition);
	
	public void setLodgingType(LodgingType lodgingType);

	/**
	 * Lodges the entity in this lodging for the given edition.
	 */
	public void lodge(Edition edition, LodgingEntity<? extends Entity> e);
	public int getBeds(Edition edition, LodgingEntity<? extends Entity> lodger);
	/**
	 * Maximum number of teams that can be booked here for an edition, set with setBookMaxTeams.
	 */
	public int getBookMaxTeams(Edition edition);
	public void setBookMaxTeams(Edition edition, int maxBookedTeams);
	/**
	 * Count of booked teams, taken from the team sub form.
	 */
	public int getBookedTeams(TeamSubFormImpl teamSubForm);
	public List<Team> getTeams(Edition edition);
	


	
}
