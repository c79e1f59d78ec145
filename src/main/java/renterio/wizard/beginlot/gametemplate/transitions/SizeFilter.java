/*
 * Filters the group-size combo so it offers no size that another transition from the same source
 * stage already uses with the same place and group type, whatever its target.
 */
package renterio.wizard.beginlot.gametemplate.transitions;

import java.util.List;

import modules.cup.impl.Transitions.StageLink.TransitionType;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.wizard.beginlot.StageTemplate;
import renterio.wizard.beginlot.TransitionTemplate;

class SizeFilter extends ViewerFilter {

	private List<TransitionTemplate> transitions;
	private TransitionType groupType;
	private int position;
	/**
	 * -1 means no size is forced visible until setGroupSize is called.
	 */
	private int groupSize = -1;
	private StageTemplate source;

	public SizeFilter(List<TransitionTemplate> transitions) {
		this.transitions = transitions;
	}

	public void setGroupType(TransitionType groupType) {
		this.groupType = groupType;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setGroupSize(int groupSize) {
		this.groupSize = groupSize;
	}

	public void setSource(StageTemplate source) {
		this.source = source;
	}

	@Override
	public boolean select(Viewer viewer, Object parent, Object object) {
		int size = (Integer) object;
		// The link's own size is always kept, so its current selection stays available.
		if (size == groupSize)
			return true;
		for (TransitionTemplate l : transitions) {
			// For example, if an ordinary group of size 8 at place 1 already leaves the same
			// source, then 8 is hidden for an ordinary link at place 1.
			if (l.source == source && l.size == size && position == l.rank
					&& l.type.equals(groupType))
				return false;
		}
		return true;
	}
}
