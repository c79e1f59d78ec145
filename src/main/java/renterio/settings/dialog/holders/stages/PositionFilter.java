/*
 * Hides rank choices in the position combo that are already taken. A rank is rejected when another
 * transition from the same source stage object, with the same group size and type, already uses
 * it.
 */
package renterio.settings.dialog.holders.stages;

import modules.cup.impl.Transitions;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.object.IModel;

class PositionFilter extends ViewerFilter {

	private IModel<StageTransitionsModel.StageTransitionModelTemplate> transitions;
	private int groupSize;
	private Transitions.StageLink.TransitionType groupType;
	private int position = -1;
	private StagesModel.StageModelTemplate source;

	public PositionFilter(IModel<StageTransitionsModel.StageTransitionModelTemplate> pTransitions) {
		transitions = pTransitions;
	}
	
	public void setGroupSize(int pGroupSize) {
		groupSize = pGroupSize;
	}
	
	public void setGroupType(Transitions.StageLink.TransitionType pGroupType) {
		groupType = pGroupType;
	}
	
	public void setPosition(int pPosition) {
		position = pPosition;
	}
	
	public void setSource(StagesModel.StageModelTemplate pFrom) {
		source = pFrom;
	}
	
	@Override
	public boolean select(Viewer pArg0, Object pArg1, Object pArg2) {
		int position = (Integer) pArg2;
		
		// The row's own rank, fixed by setPosition, is always kept; because it starts at -1, no
		// real rank matches before that call. Example: with source S, size 4, elite, another
		// transition at rank 2 and this row at rank 1, rank 1 passes here and rank 2 is rejected
		// in the loop.
		if(this.position == position) return true;
		for(StageTransitionsModel.StageTransitionModelTemplate l : transitions.getCurrent(true)){
			if(l.from == source && l.divisionSize == groupSize && position == l.maxTeamRank && l.type.equals(groupType)){
				return false;
			}
		}
		return true;
	}

}
