/*
 * A serializable record of one schedule placement: an entity, the location it sits at, its start
 * time and a duration. The constructor clones the Calendar, so later changes to the caller's
 * instance leave the record unchanged; toString shows location and time, or placeholders when
 * unset.
 */
package renterio.schedulenew.bundle.cupmanager;

import common.T;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import modules.common.iface.Entity;
import modules.common.iface.Location;

public class ScheduleChange implements Serializable {
	private static final long serialVersionUID = -3443090087269841823L;
	public Entity entity;
	public Location location;
	public Calendar calendar;
	public long duration;
	
	public ScheduleChange(Entity entity, Location location,
			Calendar calendar, long duration) {
		this.entity = entity;
		this.location = location;
		this.calendar = calendar == null ? null : (Calendar)calendar.clone();
		this.duration = duration;
	}
	
	@Override
	public String toString() {
		return (location == null ? T.T("(Ingen plan!)") : location.getName().get("name") + "   ")  
				+ (calendar == null ? T.T("(Ingen tid)") : 
					new SimpleDateFormat("HH:mm dd/MM/yyyy").format(calendar.getTime()));
	}

	/**
	 * Scheduled means both a location and a start time are set; duration is not checked.
	 */
	public boolean isScheduled() {
		return this.location != null && this.calendar != null;
	}
}
