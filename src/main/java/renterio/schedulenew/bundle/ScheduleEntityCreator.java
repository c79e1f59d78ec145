package renterio.schedulenew.bundle;

import java.util.List;

import renterio.SelectionHandler;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleEntityProvider;
import renterio.schedulenew.control.Schedule;

/**
 * Supplies schedule entities. CompositeScheduleEntityProvider joins the results of all creators
 * and calls setScheduleEntityProvider when a creator is added.
 */
public interface ScheduleEntityCreator {
	public List<ScheduleEntity<?>> createScheduleEntities(Schedule schedule, SelectionHandler sh);

	/**
	 * This method is called with the schedule entity provider this creator is added to.
	 * @param provider the schedule entity provider
	 */
	public void setScheduleEntityProvider(ScheduleEntityProvider provider);

}
