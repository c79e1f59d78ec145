/*
 * Contract for snapping a schedule entity's dropped time: getSnapOn reports the minute
 * granularity, and snapOn may adjust the given calendar in place.
 */
package renterio.schedulenew.snapon;

import java.util.Calendar;

import renterio.schedulenew.axis.Axis;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.control.Schedule;

public interface SnapOn {
  
  public int getSnapOn();
  
  public void snapOn(Schedule schedule, ScheduleEntity se, Calendar cal, Axis a);

}
