package renterio.sorters;

import common.compare.SuffixableComparator;

import modules.cup.iface.BaseTeam;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts teams by name, and teams with the same name by their number suffix (team 2 before team
 * 10).
 */
public class SuffixableSorter extends ViewerSorter {
	private SuffixableComparator.TeamSuffixableComparator comparator = new SuffixableComparator.TeamSuffixableComparator();

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof BaseTeam && e2 instanceof BaseTeam)
			return comparator.compare((BaseTeam) e1, (BaseTeam) e2);
		return super.compare(viewer, e1, e2);
	}
}
