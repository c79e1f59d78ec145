package modules.lodging.iface;

import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.EditionDay;

/**
 * A meal at one restaurant for a group of eaters, from one day to another.
 */
public interface RestaurantStay {

	/** The officially set food time at which this restaurant stay starts.
	 */
	public long getDinnerTime();
	public long getDinnerEndTime();
	/** The lodgers staying at this restaurant stay.
	 */
	public List<LodgingEntity<? extends Entity>> getEaters();
	
	public Restaurant getRestaurant();
	
	public Meal getMeal();
	
	public Date getFrom();

	public Date getTo();
	
	public EditionDay getFromDay();
	public EditionDay getToDay();
	/**
	 * Tells a stay on one day apart from a span from getFromDay to getToDay.
	 */
	public boolean isSingleDay();
	
}
