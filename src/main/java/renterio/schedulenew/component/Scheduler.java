/*
 * Puts schedule entities into the schedule and takes them out, reporting success.
 */
package renterio.schedulenew.component;

public interface Scheduler {
	boolean schedule(ScheduleEntity scheduleEntity);
	boolean unschedule(ScheduleEntity scheduleEntity);
}
