/*
 * Describes one period at a lodging: its bounds as dates and edition days, the days it covers, and
 * who lodges there.
 */
package modules.lodging.iface;

import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.EditionDay;

public interface Stay extends Comparable<Stay> {

	public Date getFrom();

	public Date getTo();

	public EditionDay getFromDay();

	public EditionDay getToDay();

	public List<EditionDay> getDays();

	public List<LodgingEntity<? extends Entity>> getLodgers();

	public Lodging getLodging();

}
