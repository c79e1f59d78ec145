/*
 * Filters the group-type combo so it offers no type that another transition from the same source
 * stage already uses with the same group size and place, whatever its target.
 */
package renterio.wizard.beginlot.gametemplate.transitions;

import java.util.List;

import modules.cup.impl.Transitions.StageLink.TransitionType;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.wizard.beginlot.StageTemplate;
import renterio.wizard.beginlot.TransitionTemplate;

class TypeFilter extends ViewerFilter {

	private List<TransitionTemplate> transitions;
	private int groupSize;
	private int position;
	private TransitionType groupType;
	private StageTemplate source;

	public TypeFilter(List<TransitionTemplate> transitions) {
		this.transitions = transitions;
	}

	public void setGroupSize(int groupSize) {
		this.groupSize = groupSize;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setSource(StageTemplate source) {
		this.source = source;
	}

	public void setGroupType(TransitionType groupType) {
		this.groupType = groupType;
	}

	@Override
	public boolean select(Viewer viewer, Object parent, Object object) {
		TransitionType type = (TransitionType) object;
		// The link's own type is always kept, so its current selection stays available.
		if (type.equals(groupType))
			return true;
		for (TransitionTemplate l : transitions) {
			// For example, if an elite group of size 4 at place 1 already leaves the same source,
			// then elite is hidden for an ordinary size-4 link at place 1.
			if (l.source == source && l.size == groupSize
					&& position == l.rank && l.type.equals(type))
				return false;
		}
		return true;
	}
}
