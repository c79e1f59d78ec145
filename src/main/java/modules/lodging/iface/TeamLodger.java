package modules.lodging.iface;

import common.EntityWrapper;
import common.HashListMap;
import common.Tuple;

import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.regman.collection.PostCollection;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;

/**
 * A team as lodged under its registration club.
 */
public interface TeamLodger extends EntityWrapper<BaseTeam>, Comparable<TeamLodger> {

	public LodgingRegClub getClub();
	
	public int getPersons();
	
	public int getBeds();
	
	/** Get all the dorms this lodger is currently lodged at and the dorm numbers in each.
	 */
	public HashListMap<Dorms, Integer> getDorms();

	/**
	 * Adds one dorm number in the given dorms. The result shows up in getDorms.
	 */
	public void addDorm(Dorms dorms, int dormNbr);

	public void removeDorm(Dorms dorms, int dormNbr);
	
	/**
	 * Pairs the club with the wrapped team.
	 */
	public Tuple<LodgingRegClub, BaseTeam> toTuple();
	
	public PostCollection<LodgingExtraSubPostWrapper> getLodgingExtras();

	public List<TeamLodger> getRelatedTeams();
}
