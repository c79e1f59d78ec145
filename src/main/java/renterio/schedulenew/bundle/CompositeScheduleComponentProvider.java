/*
 * Picks how each schedule entity is drawn by asking a list of creators in turn, and passes
 * selection events on to all of them. createComponent uses the first creator whose doesHandle
 * accepts the entity, so the order in which creators are added sets their priority.
 */
package renterio.schedulenew.bundle;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;

import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.component.GrayComponent;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.ScheduleComponentProvider;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;

public class CompositeScheduleComponentProvider implements ScheduleComponentProvider {
	private List<ScheduleComponentCreator> creators = new ArrayList<ScheduleComponentCreator>();

	@Override
	public <T extends Entity> ScheduleComponent createComponent(ScheduleEntity<T> e, ScheduleViewer viewer, Schedule sch) {
		for (ScheduleComponentCreator c: creators)
			if (c.doesHandle(e))
				return c.createComponent(e, viewer, sch);
		// This is reached when the list is empty or no creator accepts the entity, so an unclaimed
		// entity still gets a component.
		return new GrayComponent(e, viewer, sch);
	}

	public boolean addCreator(ScheduleComponentCreator o) {
		return creators.add(o);
	}
	
	public boolean removeCreator(ScheduleComponentCreator o) {
		return creators.remove(o);
	}

	@Override
	public void entitySelected(ScheduleEntity<?> se, Schedule schedule) {
		// Every creator is told about the selection, not only the one that built the selected
		// entity's component.
		for (ScheduleComponentCreator c: creators)
			c.entitySelected(se, schedule);
	}

	@Override
	public void entityUnselected(Schedule schedule) {
		for (ScheduleComponentCreator c: creators)
			c.entityUnselected(schedule);		
	}

}
