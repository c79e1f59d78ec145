/*
 * Filters referees for a viewer. When the search text is a numeric range, a referee passes if the
 * range holds its referee number or group number. Other searches go to the parent SearchFilter.
 * Both numbers are also offered as extra tags for an element.
 */
package renterio.schedulenew.bundle.referee;

import common.Util;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;

import org.eclipse.jface.viewers.Viewer;

import renterio.regman.manager.filters.SearchFilter;

public class RefereeSearchFilter extends SearchFilter
{
	private Edition edition;
	private SubCup subcup;
	
	public RefereeSearchFilter(Edition edition, SubCup subcup)
	{
		super();
		this.edition = edition;
		this.subcup = subcup;
	}
	@Override
	public boolean select(Viewer v, Object parent, Object element)
	{
		Referee referee = (Referee)element;
		
		// A numeric range search matches referee or group numbers
		if (Util.isNumeric(referee.getRefereeNr()) &&
				Util.isRange(searchString))
		{
			int nr = Util.toInt(referee.getRefereeNr());
			int group = Util.toInt(referee.getGroupNr());
			
			return Util.toRange(searchString).contains(nr) ||
			Util.toRange(searchString).contains(group);
		}
		
		// Non-range searches, or non-numeric referee numbers, use the parent's matching.
		return super.select(v, parent, element);
	}
	@Override
	public String getExtraTags(Object element)
	{
		Referee r = (Referee)element;
		// Referee number and group number, separated by a space.
		return r.getRefereeNr() + " " + r.getGroupNr();
	}
}
