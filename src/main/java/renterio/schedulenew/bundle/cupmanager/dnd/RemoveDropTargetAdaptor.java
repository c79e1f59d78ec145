/*
 * Acts as a drop target that takes the dragged ScheduleEntity off the schedule, then refreshes
 * both the schedule viewer and the list table.
 */
package renterio.schedulenew.bundle.cupmanager.dnd;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;

public class RemoveDropTargetAdaptor extends DropTargetAdapter {

	private ScheduleViewer viewer;
	private TableViewer listViewer;

	public RemoveDropTargetAdaptor(ScheduleViewer viewer, TableViewer listViewer) {
		super();
		this.viewer = viewer;
		this.listViewer = listViewer;
	}
	
	@Override
	public void drop(DropTargetEvent event) {

		System.err.println("drop - RemoveDropTargetAdaptor");
		
		// The source schedule is read with peekSource before pullDrag takes the dragged entity.
		Schedule schedule = (Schedule)DNDManager.peekSource();
		ScheduleEntity se = (ScheduleEntity)DNDManager.pullDrag();
		if(se.unschedule()) {
			viewer.getComponentProvider().entityUnselected(schedule);
			viewer.refresh();
			listViewer.refresh();
		}
		else {
			// When unscheduling fails, DROP_NONE tells the drag source that nothing was dropped.
			event.detail = DND.DROP_NONE;
		}
	}
}
