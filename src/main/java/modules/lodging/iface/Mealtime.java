package modules.lodging.iface;

import modules.cup.iface.EditionDay;

/** A meal eaten by a lodging entity at a restaurant on a given day.
 */
public interface Mealtime {
	public Meal getMeal();
	public Restaurant getRestaurant();
	public EditionDay getDay();
	public long getDinnerTime();
	public long getDinnerEndTime();
	/**
	 * A raw type: the wrapped entity type is not fixed here.
	 */
	public LodgingEntity getLodgingEntity();
}
