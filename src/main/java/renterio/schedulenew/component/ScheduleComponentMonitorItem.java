/*
 * Immutable snapshot of one schedule entry's status flags and colour string, read by
 * ScheduleComponent when it paints the header markers.
 */
package renterio.schedulenew.component;

import common.FieldObject;

public class ScheduleComponentMonitorItem extends FieldObject{
	public final boolean isHidden;
	public final boolean hasRedConflicts;
	public final boolean hasYellowConflicts;
	public final boolean arrivesSameDay;
	public final boolean arrivesAfterMatch;
	public final boolean departsSameDay;
	public final boolean departBeforeMatch;
	public final boolean hasSolidTangoStream;
	public final String colorString;
	
	/**
	 * Default state, with every flag false and no colour string; the monitor returns it for
	 * unknown objects and failed lookups.
	 */
	public ScheduleComponentMonitorItem() {
		this(false, false, false, false, false, false, false, false, null);
	}

	public ScheduleComponentMonitorItem(boolean isHidden, boolean hasRedConflicts, boolean hasYellowConflicts, boolean arrivesSameDay, boolean arrivesAfterMatch, boolean departsSameDay, boolean departBeforeMatch, boolean hasSolidTangoStream, String colorString) {
		this.isHidden = isHidden;
		this.hasRedConflicts = hasRedConflicts;
		this.hasYellowConflicts = hasYellowConflicts;
		this.arrivesSameDay = arrivesSameDay;
		this.arrivesAfterMatch = arrivesAfterMatch;
		this.hasSolidTangoStream = hasSolidTangoStream;
		this.departBeforeMatch = departBeforeMatch;
		this.departsSameDay = departsSameDay;
		this.colorString = colorString;
	}
}
