/*
 * Filters the TransitionType choices offered for one transition, hiding any type already used by
 * another transition from the same source stage with the same group size and rank. The setters
 * supply the context of the transition being edited and must be called before the viewer filters.
 * Until then groupSize and position are 0 and source and groupType are null.
 */
package renterio.settings.dialog.holders.stages;

import modules.cup.impl.Transitions.StageLink.TransitionType;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import renterio.settings.dialog.models.StageTransitionsModel.StageTransitionModelTemplate;
import renterio.settings.dialog.models.StagesModel.StageModelTemplate;
import renterio.settings.object.IModel;

class TypeFilter extends ViewerFilter {
    
    private IModel<StageTransitionModelTemplate> transitions;
    private int groupSize;
    private int position;
    private TransitionType groupType;
    private StageModelTemplate source;

    public TypeFilter(IModel<StageTransitionModelTemplate> transitions) {
        this.transitions = transitions;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    public void setSource(StageModelTemplate from) {
        this.source = from;
    }
    
    public void setGroupType(TransitionType groupType) {
        this.groupType = groupType;
    }

    /**
     * Example: with source S, groupSize 4 and position 2, type X is hidden when any transition
     * from S has divisionSize 4, maxTeamRank 2 and type X, unless X is the group type already set.
     * The source is compared by identity.
     */
    @Override
    public boolean select(Viewer viewer, Object parent, Object object) {
        final TransitionType type = (TransitionType) object;

        // Manual and the current group type are always allowed. Other types are only allowed
        // if no transition from the same source already uses them with the same group size and rank.
        if (type == TransitionType.manual) {
            return true;
        } else if (type.equals(this.groupType)) {
            return true;
        } else {
            for (final StageTransitionModelTemplate l : transitions.getCurrent(true)) {
                if (l.from == source && l.divisionSize == groupSize && position == l.maxTeamRank && l.type.equals(type)) {
                    return false;
                }
            }
        }
        return true;
    }
}
