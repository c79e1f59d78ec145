/*
 * Collects schedule entities from several creators into one flat list, passing each creator the
 * selection handler given at construction. Adding a creator also hands it this provider, so the
 * creator can refer back to it.
 */
package renterio.schedulenew.bundle;

import java.util.ArrayList;
import java.util.List;

import renterio.SelectionHandler;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleEntityProvider;
import renterio.schedulenew.control.Schedule;

public class CompositeScheduleEntityProvider extends ScheduleEntityProvider {
	private List<ScheduleEntityCreator> creators = new ArrayList<ScheduleEntityCreator>();
	private SelectionHandler sh;
		
	public CompositeScheduleEntityProvider(SelectionHandler sh) {
		this.sh = sh;
	}
		
	public void addCreator(ScheduleEntityCreator creator) {
		creators.add(creator);
		creator.setScheduleEntityProvider(this);
	}
		
	public void removeCreator(ScheduleEntityCreator creator) {
		creators.remove(creator);
	}

	@Override
	public List<ScheduleEntity<?>> createScheduleEntities(Schedule schedule) {
		List<ScheduleEntity<?>> entities = new ArrayList<ScheduleEntity<?>>();
		for (ScheduleEntityCreator c: creators)
			entities.addAll(c.createScheduleEntities(schedule, sh));
		return entities;
	}
		
}
