/*
 * Stores and deletes schedule placements through two fixed database function calls. The location,
 * start time and time span are read from the entity's axis span.
 */
package renterio.schedulenew.component;

import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import java.util.Calendar;

import modules.common.iface.Entity;
import modules.common.iface.Location;

import renterio.schedulenew.axis.AxisSpan;

public class SimpleScheduler implements Scheduler {

	private ScheduleEntity entity;
	@Taint({Taints.schedule, Taints.referee})
	private final static Query schedule = new Query(SimpleScheduler.class, 0, "SELECT cm.insert_scheduleEntities(0,%d,%d,%tQ,%d)\n");
	@Taint({Taints.schedule, Taints.referee})
	private final static Query unschedule = new Query(SimpleScheduler.class, 1, "SELECT cm.delete_scheduleEntities(0, %d)\n");

	public SimpleScheduler(ScheduleEntity entity) {
		this.entity = entity;
	}

	public boolean schedule(ScheduleEntity se) {

		// Arguments follow the format order location, entity, start time, time span; %tQ renders
		// the start Calendar as milliseconds since the epoch. The method returns true without
		// checking the query outcome.
		schedule.runQuery(se.getAxisSpan().get(AxisSpan.SpanType.location), se.getEntity(), se.getAxisSpan().get(AxisSpan.SpanType.startTime), se.getAxisSpan().get(AxisSpan.SpanType.timeSpan));

		return true;
	}

	public static void schedule(Entity e, Location location, Calendar startTime, long timeSpan) {
		schedule.runQuery(location, e, startTime, timeSpan);
	}

	public boolean unschedule(ScheduleEntity se) {
		// Deletes by entity alone; no location or time is passed.
		unschedule.runQuery(se.getEntity());
		return true;
	}
}
