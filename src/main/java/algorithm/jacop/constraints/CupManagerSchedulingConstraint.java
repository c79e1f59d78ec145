package algorithm.jacop.constraints;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Size;

/**
 * Interface for constraints affecting the scheduling of Cup games
 * Allows retrieving the size of the cup and the edition day
 */
public interface CupManagerSchedulingConstraint extends CupManagerConstraint{
	/**
	 * Edition day and cup size this scheduling constraint applies to.
	 */
	public EditionDay getEditionDay();
	public Size getSize();
}
