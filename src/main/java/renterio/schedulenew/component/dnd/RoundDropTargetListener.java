/*
 * Each of the three drag callbacks first asks joins(). If it holds, this listener claims the drag
 * as a move and passes the drop to the round component. Otherwise the schedule's own handling
 * runs.
 */
package renterio.schedulenew.component.dnd;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;

import renterio.DNDManager;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.RoundComponent;
import renterio.schedulenew.component.round.ScheduleRound;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.control.dnd.DropTargetListenerImpl;

/**
 * A match dropped on a scheduled round joins the round. Other drags over the round are handled by
 * the schedule as anywhere else.
 */
public class RoundDropTargetListener extends DropTargetListenerImpl {

	private RoundComponent component;
	private ScheduleRound round;

	public RoundDropTargetListener(RoundComponent component, ScheduleRound round, Schedule schedule) {
		super(schedule);
		this.component = component;
		this.round = round;
	}

	/**
	 * The drag comes from DNDManager. A match already in this round does not join, so moving it is
	 * left to the schedule.
	 */
	private boolean joins() {
		Object drag = DNDManager.peekDrag();
		return drag instanceof ScheduleMatch && !round.contains(((ScheduleMatch) drag).getEntity());
	}

	@Override
	public void dragEnter(DropTargetEvent e) {
		if (joins())
			e.detail = DND.DROP_MOVE;
		else
			super.dragEnter(e);
	}

	@Override
	public void dragOver(DropTargetEvent e) {
		if (joins())
			e.detail = DND.DROP_MOVE;
		else
			super.dragOver(e);
	}

	@Override
	public void drop(DropTargetEvent e) {
		if (joins())
			component.drop(component.getScheduleViewer(), e);
		else
			super.drop(e);
	}
}
