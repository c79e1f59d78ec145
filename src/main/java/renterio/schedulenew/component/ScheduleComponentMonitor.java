/*
 * Builds status items for schedule entries in the monitor. A ScheduleMatch contributes every flag,
 * including its hidden state and the stream flag. A ScheduleRound contributes the rest, with those
 * two forced to false. Any other object, or any exception raised during the lookups, yields an
 * all-false item.
 */
package renterio.schedulenew.component;

import renterio.async.Monitor;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.ScheduleRound;

public class ScheduleComponentMonitor extends Monitor<ScheduleComponentMonitorItem> {
	public ScheduleComponentMonitor() {
		// All-false default item handed to the Monitor base class.
		super(new ScheduleComponentMonitorItem());
		setPriority(1);
		setInitialPriority(0);
	}
	
	@Override
	protected ScheduleComponentMonitorItem create(Object object) {
		if (object instanceof ScheduleMatch) {
			ScheduleMatch sm = (ScheduleMatch) object;
			// Any exception from the entry's checks falls back to an all-false item instead of
			// propagating.
			try {
			return new ScheduleComponentMonitorItem(
					sm.getEntity().isHidden(),
					sm.hasRedConflicts(),
					sm.hasYellowConflicts(),
					sm.arrivesSameDay(),
					sm.arrivesBeforeMatch(),
					sm.departsSameDay(),
					sm.departsBeforeMatch(),
					sm.hasSolidTangoStream(),
					sm.getColorString()
			);
			}
			catch (Exception e) {
				return new ScheduleComponentMonitorItem();
			}
		}
		if (object instanceof ScheduleRound) {
			ScheduleRound sm = (ScheduleRound) object;
			try {
			return new ScheduleComponentMonitorItem(
					false,
					sm.hasRedConflicts(),
					sm.hasYellowConflicts(),
					sm.arrivesSameDay(),
					sm.arrivesBeforeMatch(),
					sm.departsSameDay(),
					sm.departsBeforeMatch(),
					false,
					sm.getColorString()
			);
			}
			catch (Exception e) {
				return new ScheduleComponentMonitorItem();
			}
		}
		return new ScheduleComponentMonitorItem();
	}

	/**
	 * No work is done here when the monitor finishes.
	 */
	@Override
	protected void finish(boolean changed) {
	}
}
