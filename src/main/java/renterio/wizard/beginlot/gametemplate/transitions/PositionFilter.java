/*
 * Filters the place combo so it offers no place that another transition from the same source stage
 * already holds with the same group size and type, whatever that transition's target is.
 */
package renterio.wizard.beginlot.gametemplate.transitions;

import java.util.List;

import modules.cup.impl.Transitions.StageLink.TransitionType;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.wizard.beginlot.StageTemplate;
import renterio.wizard.beginlot.TransitionTemplate;

class PositionFilter extends ViewerFilter {

	private List<TransitionTemplate> transitions;
	private int groupSize;
	private TransitionType groupType;
	/**
	 * -1 means no place is forced visible until setPosition is called.
	 */
	private int position = -1;
	private StageTemplate source;

	public PositionFilter(List<TransitionTemplate> transitions) {
		this.transitions = transitions;
	}

	public void setGroupSize(int groupSize) {
		this.groupSize = groupSize;
	}

	public void setGroupType(TransitionType groupType) {
		this.groupType = groupType;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setSource(StageTemplate source) {
		this.source = source;
	}

	@Override
	public boolean select(Viewer viewer, Object parent, Object object) {
		int position = (Integer) object;
		// The edited link's own place is always kept, so its current selection stays available.
		if (this.position == position)
			return true;
		for (TransitionTemplate l : transitions) {
			// For example, if an elite group of size 4 from the same source already holds place 2,
			// then the value 2 is hidden for an elite size-4 link that currently sits at place 1.
			if (l.source == source && l.size == groupSize
					&& position == l.rank && l.type.equals(groupType))
				return false;
		}
		return true;
	}

}
