package modules.lodging.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.common.iface.Language;

/**
 * Meals are comparable, so they can be sorted.
 */
public interface Meal extends Entity, Comparable<Meal> {

	public Name getName();
	public String getNameString();
	/** Get the name of the meal in the given language.
	 * 
	 * @param l
	 */
	public String getNameString(Language l);
	/** Get the normal time of the meal. Used to group meals by time.
	 */
	public long getDinnerTime();
	/**
	 * End of the normal meal time started by getDinnerTime.
	 */
	public long getDinnerEndTime();
}
