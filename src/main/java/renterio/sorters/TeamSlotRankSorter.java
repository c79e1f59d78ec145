package renterio.sorters;

import common.compare.TeamRankComparator;

import modules.cup.iface.TeamSlot;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts team slots by the rank of their teams: ranked teams first in rank order, then the
 * unranked ones by name suffix. Slots without a team come last.
 */
public class TeamSlotRankSorter extends ViewerSorter {
	private TeamRankComparator comparator = new TeamRankComparator();

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (!(e1 instanceof TeamSlot) || !(e2 instanceof TeamSlot))
			return super.compare(viewer, e1, e2);
		TeamSlot a = (TeamSlot) e1;
		TeamSlot b = (TeamSlot) e2;
		if (a.getTeam() == null || b.getTeam() == null)
			return (a.getTeam() == null ? 1 : 0) - (b.getTeam() == null ? 1 : 0);
		return comparator.compare(a.getTeam(), b.getTeam());
	}
}
