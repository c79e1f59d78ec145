/*
 * Starts dragging a match from a table into a ScheduleViewer. On start, it pauses the GUI.rm
 * refreshes and wraps the selected match in a ScheduleMatch tied to the shared ScheduleChanges
 * through a DelayedScheduler. It then hands that ScheduleMatch to the wrong-size overlay and to
 * DNDManager, which carries it to the drop target. On finish, the drag is pulled, the overlay is
 * ended and the table is refreshed. Refreshes are resumed 500 ms later from a finally block, so
 * resume runs even if the cleanup throws.
 */
package renterio.schedulenew.bundle.cupmanager.dnd;

import common.T;
import common.log.Logga;

import modules.cup.iface.Match;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.widgets.Display;

import renterio.DNDManager;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;
import renterio.schedulenew.component.DelayedScheduler;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.overlay.CompositeWrongSizeOverlayImpl;
import renterio.util.GUI;

public class MatchDragSourceAdaptor extends DragSourceAdapter {

	private TableViewer tv;
	private ScheduleViewer viewer;
	private ScheduleChanges changes;
	private CompositeWrongSizeOverlayImpl wrongSizeOverlay;

	public MatchDragSourceAdaptor(ScheduleChanges changes, ScheduleViewer viewer, TableViewer tv, CompositeWrongSizeOverlayImpl wrongSizeOverlay) { 
		this.changes = changes;
		this.tv = tv;
		this.viewer = viewer;
		this.wrongSizeOverlay = wrongSizeOverlay;
	}
	
	@Override
	public void dragFinished(DragSourceEvent event) {
		try {
			DNDManager.pullDrag();
			wrongSizeOverlay.endDrag();
			tv.refresh(); //Refresh table.
		}
		finally {
			// Make sure to resume 
			Display.getDefault().timerExec(500, new Runnable() {
				@Override
				public void run() {
					Logga.Debug("RunnableMonitor", "RESUME - MatchDragSourceAdapter");
					GUI.rm.resume();
				}
			});
		}
	}
	
	@Override
	public void dragStart(DragSourceEvent event) {
		// With no selection the drag is cancelled before pausing, so no pause is left without a
		// matching resume.
		if(tv.getSelection().isEmpty()) {
			event.doit = false;
			return;
		}
		
		// Prevent refresh while dragging.
		Logga.Debug("RunnableMonitor", "PAUSE - MatchDragSourceAdapter");
		GUI.rm.pause();

		event.image = null;
		
		Match match = (Match)((IStructuredSelection)tv.getSelection()).getFirstElement();
		ScheduleMatch sm = new ScheduleMatch(match, viewer, true);
		sm.setChanges(changes);
		sm.setScheduler(new DelayedScheduler(changes));
		wrongSizeOverlay.startDrag(sm);
		viewer.remove(sm);
		DNDManager.setDrag(sm,null);
	}
	
	@Override
	public void dragSetData(DragSourceEvent event) {
		// Only a fixed text is sent through SWT; the real dragged object travels through
		// DNDManager.setDrag.
		event.data = T.T("Hejsan");	
	}
}
