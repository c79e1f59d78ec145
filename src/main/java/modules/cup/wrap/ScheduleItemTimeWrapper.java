/*
 * Wraps one schedule item and answers whether it is scheduled, when it starts, how long it runs
 * and where it is held, by running cached SQL queries on the item's id. When an edition is
 * supplied, isScheduled and getDate switch to edition-wide queries that read every scheduled item
 * of that edition and carry a filter on entityId for the wrapped item. getLength and getLocation
 * always use the single-item queries, while getHashedLocation always uses the edition-wide one.
 * Nothing is cached on the instance itself, so each call runs its query again.
 */
package modules.cup.wrap;

import common.EntityWrapper;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.Calendar;

import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.schedule.iface.ScheduleItem;

public class ScheduleItemTimeWrapper implements EntityWrapper<ScheduleItem> {
	private static final long serialVersionUID = -18111784058781384L;
	private ScheduleItem item;

	@Cached({Taints.schedule,Taints.general})
	private static final Query isScheduled = new Query(ScheduleItemTimeWrapper.class, 123461,
			"SELECT startTime, duration FROM cm.scheduleEntities"
			+ "		WHERE scheduleEntities.entityId = %d ");

	/**
	 * Edition-wide variant of isScheduled: it joins schedule entities to the edition's schedule
	 * items, and the entityId filter picks the wrapped item's row.
	 */
	@Cached({Taints.schedule,Taints.general})
	@Filter("entityId=%d")
	private static final Query isScheduledHashed = new Query(ScheduleItemTimeWrapper.class, 123599,
			"SELECT entityId, startTime, duration FROM cm.scheduleEntities,"
			+ "									sched.scheduleItems AS items"
			+ "		WHERE scheduleEntities.entityId = items.id AND"
			+ "			 items.editionId = %d");

	@Cached({Taints.schedule,Taints.general})
	@Prepare
	private static final Query getLocation = new Query(ScheduleItemTimeWrapper.class, 2,
			"SELECT locs.* FROM public.entityView_locations AS locs, cm.scheduleEntities AS ents \n" +
			"  WHERE locs.id = ents.locationId   AND ents.entityId = %d");

	/**
	 * Edition-wide location lookup that exposes each row's entity id as matchId so that the
	 * matchId filter can select the wrapped item.
	 */
	@Prepare
	@Cached({Taints.schedule,Taints.general,Taints.location})
	@Filter("matchId=%d")
	private static final Query getLocations = new Query(ScheduleItemTimeWrapper.class, 24234,
			"SELECT locs.*, ents.entityId as matchId "
			+ "	FROM public.entityView_locations AS locs, "
			+ "		cm.scheduleEntities AS ents,"
			+ "		sched.scheduleItems AS items "
			+ " WHERE locs.id = ents.locationId   AND ents.entityId = items.id AND "
			+ "	items.editionId = %d");

	/**
	 * Stays null when the one-argument constructor is used, which makes isScheduled and getDate
	 * fall back to the single-item query.
	 */
	private Edition edition;

	public ScheduleItemTimeWrapper(ScheduleItem item, Edition edition){
		this.item = item;
		this.edition  = edition;
	}

	public ScheduleItemTimeWrapper(ScheduleItem item){
		this.item = item;
	}

	@Override
	public ScheduleItem getEntity() {
		return item;
	}
	public boolean isScheduled() {
		if(edition != null)
			return isScheduledHashed.exist(item,edition);
		return isScheduled.exist(item);
	}
	/**
	 * Reads only the first row; startTime is turned into a Calendar as epoch milliseconds, and
	 * null is returned when the item has no schedule row.
	 */
	public Calendar getDate(){
		DataSet ds = null;
		if(edition != null)
			ds = isScheduledHashed.runQuery(item,edition);
		else
			ds = isScheduled.runQuery(item);
		if(ds.next())
			return Util.createFromMillis(ds.getLong("startTime"));
		return null;
	}

	/**
	 * Always uses the single-item query, even when an edition is set; an unscheduled item reports
	 * length 0, not an error.
	 */
	public long getLength() {
		DataSet ds = isScheduled.runQuery(item);
		if(ds.next())
			return ds.getLong("duration");
		return 0;
	}

	public Location getLocation() {
		return getLocation.getEntity(item);
	}
	/**
	 * Passes the edition field, which only the two-argument constructor sets.
	 */
	public Location getHashedLocation() {
		return getLocations.getEntity(item, edition);
	}
}
