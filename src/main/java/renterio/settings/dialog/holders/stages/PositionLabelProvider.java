/*
 * Labels the position combo with the rank range a transition covers. It looks at other transitions
 * from the same stage id with the same type and a compatible group size, where equal sizes or a
 * size of 0 on either side count as compatible. setTransition must run before getText, which
 * dereferences the stored transition.
 */
package renterio.settings.dialog.holders.stages;

import common.T;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.object.IModel;

class PositionLabelProvider implements ILabelProvider {

	private IModel<StageTransitionsModel.StageTransitionModelTemplate> transitions;
	private StageTransitionsModel.StageTransitionModelTemplate transition;

	public void setTransition(StageTransitionsModel.StageTransitionModelTemplate pLink) {
		transition = pLink;
	}
	
	public PositionLabelProvider(IModel<StageTransitionsModel.StageTransitionModelTemplate> pTransitions) {
		transitions = pTransitions;
	}
	
	@Override
	public Image getImage(Object pArg0) {
		return null;
	}

	@Override
	public String getText(Object pArg0) {
		int position = (Integer) pArg0;
		// Rank 0 reads Alla when there is no compatible sibling, and Resten when at least one
		// exists.
		if(position == 0) {
			for(StageTransitionsModel.StageTransitionModelTemplate l : (transitions.getCurrent(true))){
				if(l != transition && l.from.id == transition.from.id && (l.divisionSize == transition.divisionSize || l.divisionSize == 0 || transition.divisionSize == 0) && l.type.equals(transition.type)) return T.T("Resten");
			}
			return T.T("Alla");
		}else{
			// The range starts just after the highest compatible sibling rank below this one,
			// found by chaining. With sibling ranks 2 and 4 and position 6, from goes 1, 3, 5,
			// giving 5-6. Position 3 with a sibling at 2 gives just 3.
			int from = 1;
			for(StageTransitionsModel.StageTransitionModelTemplate l : (transitions.getCurrent(true))){
				if(l != transition && l.from.id == transition.from.id && (l.divisionSize == transition.divisionSize || l.divisionSize == 0 || transition.divisionSize == 0) && l.type.equals(transition.type)
					&& l.maxTeamRank + 1 >= from && l.maxTeamRank < position){
					from = l.maxTeamRank + 1;
				}
			}
			if(position == from) return "" + position;
			else return from + "-" + position;
		}
	}

	@Override
	public void addListener(ILabelProviderListener pArg0) {
		
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public boolean isLabelProperty(Object pArg0, String pArg1) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener pArg0) {
		
	}

}
