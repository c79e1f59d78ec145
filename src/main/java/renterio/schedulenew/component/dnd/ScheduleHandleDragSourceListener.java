package renterio.schedulenew.component.dnd;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

import renterio.DNDManager;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.component.handles.ScheduleHandle;

/**
 * Drags an opening or closing time handle. The schedule moves the handle while it is dragged and
 * lets it go on the drop.
 */
public class ScheduleHandleDragSourceListener implements DragSourceListener {

	private ScheduleViewer viewer;

	public ScheduleHandleDragSourceListener(ScheduleViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		ScheduleHandle handle = (ScheduleHandle) ScheduleComponentDragSourceListener.findSource(((DragSource) event.widget).getControl(), this);
		if (handle == null) {
			event.doit = false;
			return;
		}
		event.image = null;
		DNDManager.setDrag(handle, null);
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		DNDManager.pullDrag();
		viewer.refresh();
	}
}
