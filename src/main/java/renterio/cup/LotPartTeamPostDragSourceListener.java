/*
 * Drag source for the LotPart's placed-teams viewer, working the same way as the free-teams
 * source. At start it registers the first selected element with DNDManager. When the drag ends it
 * pulls that object, refreshes the overview and calls updateTeams.
 */
package renterio.cup;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.DNDManager;

public class LotPartTeamPostDragSourceListener extends DragSourceAdapter {
    private LotPart pp;

    public LotPartTeamPostDragSourceListener(LotPart pp) {
        this.pp = pp;
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
        DNDManager.pullDrag();
        pp.refreshOverview();
        // The end of the drag calls updateTeams here rather than refreshing a single viewer.
        pp.updateTeams();
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        // set the drag object to be the currently selected item (if any)
        DNDManager.setDrag(((IStructuredSelection) pp.notFreeTeamsViewer.getSelection()).getFirstElement(), null);
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        event.data = "Hejsan";
    }
}
