package renterio.schedulenew.component;

import modules.common.iface.Entity;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.control.Schedule;

/**
 * Interface for the providers for ScheduleComponents.
 *@see renterio.schedulenew.ScheduleViewer
 */
public interface ScheduleComponentProvider {
	
	/**
	 * Creates the ScheduleComponent that displays the given entity in the given viewer.
	 * @param entity the entity to display
	 * @param viewer the viewer showing the component
	 * @param schedule the schedule the component belongs to
	 * @return the ScheduleComponent to represent the given entity in the given viewer
	 */
	public <T extends Entity> ScheduleComponent createComponent(ScheduleEntity<T> entity, ScheduleViewer viewer, Schedule schedule);

	/**
	 * Called when an entity in the given schedule becomes selected.
	 */
	public void entitySelected(ScheduleEntity<?> scheduleEntity, Schedule schedule);	
	
	/**
	 * Called when the given schedule no longer has a selected entity, so no entity is passed.
	 */
	public void entityUnselected(Schedule schedule);		
}
