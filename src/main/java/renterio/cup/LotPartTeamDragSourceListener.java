/*
 * Drag source for the LotPart's free-teams viewer. At drag start it registers the first selected
 * element with DNDManager. When the drag ends it pulls that object and refreshes the overview and
 * the free-teams viewer.
 */
package renterio.cup;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

import renterio.DNDManager;

public class LotPartTeamDragSourceListener extends DragSourceAdapter {
    private LotPart pp;

    public LotPartTeamDragSourceListener(LotPart pp) {
        this.pp = pp;
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
        // The drag object is pulled and discarded here whether or not a drop target already pulled
        // it.
        DNDManager.pullDrag();
        pp.refreshOverview();
        pp.freeTeamsViewer.refresh();
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        // set the drag object to be the currently selected item (if any)
        DNDManager.setDrag(((IStructuredSelection) pp.freeTeamsViewer.getSelection()).getFirstElement(), null);
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        // The fixed string only fills the SWT transfer data. Drop listeners read the dragged
        // object from DNDManager, not from event.data.
        event.data = "Hejsan";
    }
}
