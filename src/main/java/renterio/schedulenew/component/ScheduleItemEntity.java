/*
 * Wraps a schedule item as a schedule entity that places no demands on its resource. It has no
 * capability requirements, and every conflict, arrival and departure check returns false.
 */
package renterio.schedulenew.component;

import java.util.Collection;
import java.util.Collections;

import modules.common.iface.Capability;
import modules.schedule.iface.ScheduleItem;

import renterio.schedulenew.ScheduleViewer;

public class ScheduleItemEntity extends ScheduleEntity<ScheduleItem> {

	private static final long serialVersionUID = -4292469295327168711L;

	public ScheduleItemEntity(ScheduleItem entity, ScheduleViewer viewer) {
		super(entity, viewer);
	}


	public Collection<Capability> getRequirements() {
		// A shared immutable empty set, so callers cannot add requirements to it.
		return Collections.EMPTY_SET;
	}

	public boolean hasYellowConflicts() {
		return false;
	}

	public boolean hasRedConflicts() {
		return false;
	}

	public boolean arrivesSameDay() {
		return false;
	}

	public boolean arrivesBeforeMatch() {
		return false;
	}

	public boolean departsSameDay() {
		return false;
	}

	public boolean departsBeforeMatch() {
		return false;
	}
}
