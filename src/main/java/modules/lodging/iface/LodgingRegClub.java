package modules.lodging.iface;

import java.util.Collection;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;

/**
 * <p>
 * An extension of the lodging entity for registration clubs. This class
 * has it's teams as more or less lodging entities.
 * </p>
 *
 */
public interface LodgingRegClub extends LodgingEntity<RegistrationClub> {

	public List<TeamLodger> getTeams(); // all the club's teams
	/**
	 * Persons of the whole club, separate from getPersons inherited from LodgingEntity.
	 */
	public int getTotalPersons();

	/** Get a list of the clubs last lodgings paid.
	 * 
	 * @param edition
	 */
	public List<Lodging> getOldLodgings(Edition edition);
	/** Get a list of the clubs last lodgings paid.
	 * 
	 * @param cup
	 */
	public List<Lodging> getOldLodgings(Cup cup);
	
	/** Get a list of all old restaurants where the club has been eating.
	 * @param edition
	 */
	public List<Restaurant> getOldRestaurants(Edition edition);
	/**
	 * Get a list of the restaurants this club want to eat at this year. The list may be
	 * empty if no restaurant has been booked yet.
	 */
	public List<Restaurant> getCurrentRestaurants(Edition edition);
	
	/**
	 * Get a list of related clubs, i.e. clubs who seem to travel with this club.
	 * @param edition 
	 */
	public List<LodgingRegClub> getRelatedClubs(Edition edition);

	Collection<Category> getCategories();

	/**
	 * The team lodger of this club that wraps the given team.
	 */
	TeamLodger getTeamLodger(Team team);

	/**
	 * Splits the club's lodging into one lodger per team.
	 */
	public void splitPerTeam();

}
