/*
 * Places a selected entity's schedule slot on the axes: the first schedule table is searched for
 * the entity's location and slot, and if it has no row the second table is tried. The time window
 * is then widened around the slot, and location, start and span are set on the inherited span
 * without saving.
 */
package renterio.schedulenew.axis;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Location;

import renterio.schedulenew.axis.AxisSpan.SpanType;

public class ShowEntityAxisSpan extends AxisSpanImp {

	@Cached({Taints.schedule,Taints.location})
	public final static Query
	query01 = new Query(ShowEntityAxisSpan.class,0,
			"SELECT a.*,l.*, se.startTime AS startTime, se.duration AS duration \n" +
			"FROM public.entityView_locations AS l \n" +
			"\tLEFT OUTER JOIN sched.arenas  AS a ON l.id = a.id, \n" +
			"\tcm.scheduleEntities AS se\n" +
			"WHERE se.locationId = l.id \n" +
			"\tAND se.entityId = %d\n");
	
	@Cached({Taints.schedule,Taints.location})
	public final static Query
	query02 = new Query(ShowEntityAxisSpan.class,1,
			"SELECT a.*,l.*, se.startTime AS startTime, se.duration AS duration \n" +
			"FROM public.entityView_locations AS l \n" +
			"\tLEFT OUTER JOIN sched.arenas  AS a ON l.id = a.id, \n" +
			"\tsched.scheduleEntities AS se\n" +
			"WHERE se.locationId = l.id \n" +
			"\tAND se.entityId = %d\n");
	
	public ShowEntityAxisSpan(Entity selection) {
		DataSet ds = query01.runQuery(selection);
		Location l = null;
		long timeSpan = 0;
		long startTime = 0;
		if (ds.next()) {
			l = (Location)EntityFactory.create(ds);
			timeSpan = ds.getLong("duration");
			// The window starts one slot length plus four hours before the slot's start; e.g. a
			// slot at 10:00 lasting 2 h gives a start of 04:00 and a span of 14 h, ending at
			// 18:00.
			startTime = ds.getLong("startTime") - timeSpan - (4*60*60*1000); // - 4 hours
			timeSpan += 12*60*60*1000L; // + 12 hours;
		} else {
			// Only reached when the first query returned no row, and only the first row of either
			// query is used.
			ds = query02.runQuery(selection);
			if (ds.next()) {
				l = (Location)EntityFactory.create(ds);
				timeSpan = ds.getLong("duration");
				startTime = ds.getLong("startTime") - timeSpan - (4*60*60*1000); // - 4 hours
				timeSpan += 12*60*60*1000L; // + 12 hours;
			}
		}
		// Without a schedule row the span specifies nothing, so showing it moves neither axis.
		if (l == null) return;
			
		set(SpanType.location,l,false);
		set(SpanType.startTime,Util.createFromMillis(startTime),false);
		set(SpanType.timeSpan,timeSpan,false);
	}

}
