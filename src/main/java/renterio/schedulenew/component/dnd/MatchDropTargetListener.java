package renterio.schedulenew.component.dnd;

import renterio.schedulenew.component.match.MatchComponent;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.control.dnd.DropTargetListenerImpl;

/**
 * Drags over a scheduled match: the schedule under it handles them as anywhere else, so a drop
 * there is placed (or refused) by the schedule.
 */
public class MatchDropTargetListener extends DropTargetListenerImpl {

	public MatchDropTargetListener(MatchComponent component, ScheduleMatch match, Schedule schedule) {
		super(schedule);
	}
}
