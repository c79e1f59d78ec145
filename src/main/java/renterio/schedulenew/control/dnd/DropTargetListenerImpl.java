/*
 * Routes SWT drop-target events for the schedule according to what DNDManager reports as being
 * dragged. A ScheduleEntity makes dragEnter ask the Schedule for a component, which is kept in sc
 * and passed to each later dragOver, dropAccept, drop or dragLeave call. A ScheduleHandle is
 * instead started on enter, tracked on over and dropped on itself. sc is reset at the start of
 * each dragEnter that sees a drag, and after a drop.
 */
package renterio.schedulenew.control.dnd;

import common.log.Logga;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;

import renterio.DNDManager;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.handles.ScheduleHandle;
import renterio.schedulenew.control.Schedule;

public class DropTargetListenerImpl  implements DropTargetListener {

	private Schedule schedule;
	private ScheduleComponent<?> sc;

	public DropTargetListenerImpl(Schedule schedule) {
		this.schedule = schedule;
	}

	@Override
	public void dragEnter(DropTargetEvent e) {
		if(DNDManager.peekDrag() != null) {
			sc = null;
			Object peekDrag = DNDManager.peekDrag();
			if(peekDrag instanceof ScheduleEntity) {
				sc = schedule.dragEnter(e);
			}
			else if(peekDrag instanceof ScheduleHandle) {
				e.detail = DND.DROP_MOVE;
				((ScheduleHandle)peekDrag).startDrag();
			}
		}
	}

	@Override
	public void dragLeave(DropTargetEvent e) {
		Logga.Debug("ScheduleDND","DropTargetListener.dragExit() at "+e.x+","+e.y+" with "+sc);
		if(sc != null)
			schedule.remove(sc);
	}

	@Override
	public void dragOperationChanged(DropTargetEvent e) {
		// Keeps only move or copy: with SWT's MOVE=2 and COPY=1, a detail of DROP_LINK (4) sums to
		// 0 and becomes DROP_NONE.
		if((((e.detail&DND.DROP_MOVE)+(e.detail&DND.DROP_COPY)) == 0)) {
		    e.detail = DND.DROP_NONE;
		}
	}

	@Override
	public void dragOver(DropTargetEvent e) {
		if(sc != null) {
			schedule.dragOver(sc, e);
		}
		else {
			Object peekDrag = DNDManager.peekDrag();
			if(peekDrag instanceof ScheduleHandle) {
				schedule.dragOver((ScheduleHandle)peekDrag, e);


			}
		}
	}

	@Override
	public void drop(DropTargetEvent e) {
		if(sc != null) {
			schedule.drop(sc, e);
			sc = null;
		}
		else {
			// Handle drags report a move operation whatever detail the event carried.
			e.detail = DND.DROP_MOVE;
			Object peekDrag = DNDManager.peekDrag();
			if(peekDrag instanceof ScheduleHandle) {
				((ScheduleHandle)peekDrag).drop();
			}
		}
	}

	@Override
	public void dropAccept(DropTargetEvent e) {
		if(sc != null) {
			schedule.dropAccept(sc, e);
		}
	}

}
