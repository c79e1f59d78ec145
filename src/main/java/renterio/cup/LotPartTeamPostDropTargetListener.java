/*
 * Drop target for the placed-teams area, which only takes a dragged Team. dragEnter, dragOver and
 * dropAccept each reject any other object. On a drop, a Team loses the manifestation that the
 * free-teams drop created, and then the teams and overview are refreshed.
 */
package renterio.cup;

import modules.cup.iface.Team;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.cup.playoff.tree.TreeNode;

public class LotPartTeamPostDropTargetListener extends DropTargetAdapter {
    private LotPart pp;

    public LotPartTeamPostDropTargetListener(LotPart pp) {
        this.pp = pp;
    }

    @Override
    public void drop(DropTargetEvent event) {
        DNDManager.peekSource();

        Object object = DNDManager.pullDrag();

        if (object instanceof TreeNode) {
        }
        if (object instanceof Team) {
            Team team = (Team) object;
            // This removes the manifestation made by manifest() when the team was approved.
            team.getSubPostWrapper().removeManifestation();
        }

        // Teams and overview are updated after any drop, whatever object was pulled.
        pp.updateTeams();
        pp.refreshOverview();
    }

    @Override
    public void dropAccept(DropTargetEvent event) {
        Object source = DNDManager.peekDrag();

        if (!(source instanceof Team)) {
            // Both operations and detail are set to DROP_NONE to refuse the drop. The same check
            // in all three callbacks keeps the refusal in force for the whole drag.
            event.operations = DND.DROP_NONE;
            event.detail = DND.DROP_NONE;
        }
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        Object source = DNDManager.peekDrag();

        if (!(source instanceof Team)) {
            event.operations = DND.DROP_NONE;
            event.detail = DND.DROP_NONE;
        }
    }

    @Override
    public void dragOver(DropTargetEvent event) {
        Object source = DNDManager.peekDrag();

        if (!(source instanceof Team)) {
            event.operations = DND.DROP_NONE;
            event.detail = DND.DROP_NONE;
        }
    }
}
