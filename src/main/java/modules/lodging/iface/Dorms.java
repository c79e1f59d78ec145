package modules.lodging.iface;

import common.HashListMap;
import common.Tuple;
import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.regman.iface.LodgingAlternative;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

/**
 * A set of numbered dorms in one lodging for one edition. Lodgers are kept per dorm number,
 * optionally per day.
 */
public interface Dorms extends Entity {
	  
	public Lodging getLodging();
	public int getSize();
	public int getDorms();
	public void setDorms(int n);
	public Name getName();
	public void setName(String name);
	public void lodge(LodgingEntity<? extends Entity> team, int number);
	/**
	 * This overload and the unlodge taking a day apply to that day only. The overloads without a
	 * day take no day argument.
	 */
	public void lodge(LodgingEntity<? extends Entity> team, Entity day, int number);
	public void unlodge(LodgingEntity<? extends Entity> team, Entity day, int number);
	public void unlodge(LodgingEntity<? extends Entity> team, int number);
	/**
	 * Free dorms and beds are asked for a given team, so the answer can differ between teams.
	 */
	public int getFreeDorms(LodgingEntity<? extends Entity> team);
	public int getFreeBeds(LodgingEntity<? extends Entity> team);
	/**
	 * Keyed by dorm number. Each tuple pairs a lodger with the day it is lodged on.
	 */
	public HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>,? extends Entity>> getLodgers();
	public HashListMap<Integer, Tuple<? extends LodgingEntity<? extends Entity>,? extends Entity>> getLodgers(LodgingAlternative alt);
	/**
	 * Referee posts keyed by dorm number.
	 */
	public HashListMap<Integer, LocalRefereePostWrapper> getReferees();
	public Edition getEdition();
	/**
	 * Returns dorms for the given edition built from this one.
	 */
	public Dorms clone(Edition to);
	public void setSize(int i);
	public int getBeds(LodgingEntity<? extends Entity> team);
	/**
	 * Unlike the overload below, this one takes no day.
	 */
	public List<Integer> getDormNumbers(LodgingEntity<? extends Entity> team);
	/** Get a list of dorm numbers containing the given team on the given day.
	 */
	public List<Integer> getDormNumbers(LodgingEntity<? extends Entity> team, Entity cupDay);
	/**
	 * Add the given day to the days this dorm can be loged at. If th day is already added
	 * it won't be added a second time.
	 * @param day
	 */
	public void addDormsDay(EditionDay day);
	/**
	 * Remove the given day from the list of days this dorm can be sued at.
	 * @param day
	 */
	public void removeDormsDay(EditionDay day);
	/** Get all the days this dorm can be used. Note, maye not be sorted.
	 */
	public List<EditionDay> getDays();
	
	/** Add all the days of the edition to the dorm as days when the dorm can be lodged at.
	 * If a day already exists in the dorm, it won't be added a second time.
	 * @param edition
	 */
	public void addAllDays(Edition edition);
	
	/** Check if the dorm is available for the given stay.
	 * 
	 * @param st
	 */
	public boolean isAvailable(Stay st);
	
	/** Add all the days that the given stay is at the lodging as dorms days.
	 * 
	 * @param st
	 */
	public void addAllDays(Stay st);
	/** Removes all days of the given stay from the dorms list of lodge-able days. 
	 * 
	 * @param st
	 */
	public void removeAllDays(Stay st);
	
	/** Get the name of the dorm dorm. If the name is empty the number in string format is returned.
	 * 
	 * @param dorm
	 */
	public String getLabel(Integer dorm);
	/** Get the labels of all the dorms as a comma separated string.
	 */
	public String getLabelsString();
	/** Get the labels of all the dorms as a string array.
	 */
	public String[] getLabels();
	/** Set the labels of all the dorms as a comma separated string.
	 * 
	 * @param labels
	 */
	public void setLabels(String labels);
	/** Get an unused dorm. If necesarry, increase the number of dorms and try again.
	 */
	public int getOrCreateFreeDorm();
	/** Check if this dorm contains referee lodging.
	 */
	public boolean isRefereeDorms();
	/** Set whether this dorm contains referee lodging.
	 * 
	 * @param referee
	 */
	public void setRefereeDorms(boolean referee);

}
