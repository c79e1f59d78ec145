/*
 * Defines a pluggable component factory: doesHandle says whether it draws a given entity,
 * createComponent builds that component, and the two selection callbacks pass on selection
 * changes.
 */
package renterio.schedulenew.bundle;

import modules.common.iface.Entity;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;

public interface ScheduleComponentCreator {
	public boolean doesHandle(ScheduleEntity e);
	public <T extends Entity> ScheduleComponent createComponent(final ScheduleEntity<T> e, ScheduleViewer viewer, Schedule sch);
	public void entitySelected(ScheduleEntity<?> arg0, Schedule schedule);
	public void entityUnselected(Schedule schedule);
}
