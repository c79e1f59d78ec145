/*
 * Notified by the viewer whenever a schedule entity is added or removed.
 */
package renterio.schedulenew;

import renterio.schedulenew.component.ScheduleEntity;

public interface ScheduleListener {

	public void scheduleEntityRemoved(ScheduleEntity se);

	public void scheduleEntityAdded(ScheduleEntity se);
}
