package renterio.schedulenew.component.dnd;

import common.log.Logga;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Control;

import renterio.DNDManager;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;
import renterio.util.GUI;

/**
 * Drags a scheduled entity out of its schedule. The component starts the drag (it leaves the
 * viewer and goes to DNDManager); the schedule that gets the drop schedules it again.
 */
public class ScheduleComponentDragSourceListener implements DragSourceListener {

	private ScheduleViewer viewer;
	private ScheduleComponent<?> component;

	public ScheduleComponentDragSourceListener(ScheduleViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		component = (ScheduleComponent<?>) findSource(((DragSource) event.widget).getControl(), this);
		if (component == null) {
			event.doit = false;
			return;
		}
		// Prevent refresh while dragging.
		Logga.Debug("RunnableMonitor", "PAUSE - ScheduleComponentDragSourceListener");
		GUI.rm.pause();
		event.image = null;
		component.startDrag(event, viewer);
		viewer.startDrag((ScheduleEntity<?>) DNDManager.peekDrag());
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		try {
			component.endDrag(event, viewer);
			DNDManager.pullDrag();
			viewer.endDrag();
		} finally {
			Logga.Debug("RunnableMonitor", "RESUME - ScheduleComponentDragSourceListener");
			GUI.rm.resume();
			component = null;
		}
	}

	/**
	 * The component or handle, in the schedule around the dragging canvas, that owns the listener.
	 */
	static Object findSource(Control control, DragSourceListener listener) {
		for (Control c = control; c != null; c = c.getParent()) {
			if (c instanceof Schedule) {
				return ((Schedule) c).getDragSource(listener);
			}
		}
		return null;
	}
}
