/*
 * Hides group sizes in the size combo that would duplicate another transition. A size is rejected
 * when a transition from the same source stage object, with the same rank and type, already uses
 * it.
 */
package renterio.settings.dialog.holders.stages;

import modules.cup.impl.Transitions;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.object.IModel;

class SizeFilter extends ViewerFilter {

	private IModel<StageTransitionsModel.StageTransitionModelTemplate> transitions;
	private Transitions.StageLink.TransitionType groupType;
	private int position;
	private int groupSize = -1;
	private StagesModel.StageModelTemplate source;

	public SizeFilter(IModel<StageTransitionsModel.StageTransitionModelTemplate> pTransitions) {
		transitions = pTransitions;
	}

	public void setGroupType(Transitions.StageLink.TransitionType pGroupType) {
		groupType = pGroupType;
	}

	public void setPosition(int pPosition) {
		position = pPosition;
	}

	public void setGroupSize(int pGroupSize) {
		groupSize = pGroupSize;
	}

	public void setSource(StagesModel.StageModelTemplate pFrom) {
		source = pFrom;
	}

	@Override
	public boolean select(Viewer pArg0, Object pArg1, Object pArg2) {
		int size = (Integer) pArg2;

		// The row's own size always passes; the -1 default matches no element until setGroupSize
		// runs. Example: with another elite transition at size 4 and rank 2, and this row at size
		// 8, size 8 passes and size 4 is rejected.
		if (size == groupSize) return true;
		for (StageTransitionsModel.StageTransitionModelTemplate l : transitions.getCurrent(true)) {
			if (l.from == source && l.divisionSize == size && position == l.maxTeamRank && l.type.equals(groupType)) {
				return false;
			}
		}
		return true;
	}

}
