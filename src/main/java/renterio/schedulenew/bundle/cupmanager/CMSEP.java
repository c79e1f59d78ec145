/*
 * Loads a cup's rounds, matches and schedule items that are scheduled at the locations shown on a
 * schedule within a time window, and wraps each one in a schedule entity. createScheduleEntities
 * works out the window and one reference location, runs the cached queries, and merges in pending
 * changes from the shared ScheduleChanges object. It then passes each wrapped entity through init.
 * init places the entity on the axes, using a pending change when one exists and the spans result
 * set otherwise, and rejects entities whose change leaves them unscheduled.
 */
package renterio.schedulenew.bundle.cupmanager;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.schedule.iface.ScheduleItem;

import renterio.SelectionHandler;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.bundle.ScheduleEntityCreator;
import renterio.schedulenew.component.DelayedScheduler;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleEntityProvider;
import renterio.schedulenew.component.ScheduleItemEntity;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.ScheduleRound;
import renterio.schedulenew.control.Schedule;

public class CMSEP implements ScheduleEntityCreator {
	
	/**
	 * Each query keeps locations of the cup whose nested-set interval lies within the parent's
	 * interval, which covers the parent and its descendants, or strictly encloses it, which covers
	 * its ancestors. It also keeps only entities that start between the two bounds, where %tQ
	 * renders a Calendar as milliseconds since the epoch.
	 */
	@Cached({Taints.schedule, Taints.location, Taints.general})
	private final static Query matches = new Query(CMSEP.class, 0,
			"SELECT m.* FROM cm.entityView_matches AS m, cm.scheduleEntities AS se, locations AS parent, locations AS l\n" +
			"	WHERE se.entityId = m.id AND\n" +
			"		parent.id = %d AND\n" +
			"		l.cupId = %d AND\n" +
			"		((l.lft >= parent.lft AND l.rgt <= parent.rgt) OR" +
			"		 (l.lft < parent.lft AND l.rgt > parent.rgt)) AND\n" +
			"		se.startTime BETWEEN %tQ AND %tQ AND\n" +
			"		l.id = se.locationId\n" +
			"		\n");
	
	@Cached({Taints.schedule, Taints.location, Taints.general})
	private final static Query roundss = new Query(CMSEP.class, 1, 
			"SELECT r.* FROM cm.entityView_rounds AS r, cm.scheduleEntities AS se, locations AS l, locations AS parent\n" +
			"WHERE se.entityId = r.id AND\n" +
			"	parent.id = %d AND\n" +
			"		((l.lft >= parent.lft AND l.rgt <= parent.rgt) OR" +
			"		 (l.lft < parent.lft AND l.rgt > parent.rgt)) AND\n" +
			"	l.cupId = %d AND\n" +
			"	se.locationId = l.id AND\n" +
			"	se.startTime BETWEEN %tQ AND %tQ\n");
	
	/**
	 * Unlike the other queries, this one takes its time bounds as plain %d values, so callers pass
	 * getTimeInMillis longs. Each row carries the entity id as seid along with start time,
	 * duration and the location columns that init reads.
	 */
	@Cached({Taints.schedule, Taints.location, Taints.general})
	private final static Query spans = new Query(CMSEP.class, 2, 
			"SELECT se.entityId AS seid, se.startTime AS startTime, l.*, se.duration AS duration\n" +
			"	FROM entityView_locations AS l, locations AS parent, cm.scheduleEntities AS se\n" +
			"WHERE se.locationId = l.id AND\n" +
			"	%d = parent.id AND\n" +
			"	l.cupId = %d AND\n" +
			"		((l.lft >= parent.lft AND l.rgt <= parent.rgt) OR" +
			"		 (l.lft < parent.lft AND l.rgt > parent.rgt)) AND\n" +
			"	se.startTime BETWEEN %d AND %d\n");
	
	@Cached({Taints.schedule, Taints.location, Taints.general})
	private final static Query scheduleItems = new Query(CMSEP.class, 3, 
			"SELECT r.* FROM sched.entityView_scheduleItems AS r, cm.scheduleEntities AS se, locations AS l, locations AS parent\n" +
			"WHERE se.entityId = r.id AND\n" +
			"	parent.id = %d AND\n" +
			"		((l.lft >= parent.lft AND l.rgt <= parent.rgt) OR" +
			"		 (l.lft < parent.lft AND l.rgt > parent.rgt)) AND\n" +
			"	l.cupId = %d AND\n" +
			"	se.locationId = l.id AND\n" +
			"	se.startTime BETWEEN %tQ AND %tQ\n");
	
	
	private Map<Integer, ScheduleRound> rounds = new HashMap<>();
	private ScheduleEntityProvider provider;
	private ScheduleChanges changes;
	/**
	 * This map is keyed by a whole list of axis locations and built from the constructor's map
	 * with Util.turn. In the shown code it is read only to pick a reference location when several
	 * locations are shown.
	 */
	private Map<List<Location>, Set<Location>> areas;

	public CMSEP(ScheduleChanges changes, Map<Location, List<Location>> areas) {
		this.changes = changes;
		this.areas = Util.turn(areas);
	}
	
	@Override
	public List<ScheduleEntity<?>> createScheduleEntities(
			Schedule schedule, SelectionHandler sh) {
		
		List<ScheduleEntity<?>> entities = new ArrayList<>();
		List<EditionDay> days = sh.getEdition().getPlayDays();
		
		Calendar startTime = null;
		Calendar endTime = null;
		
		// Without play days the window runs from midnight of the axis start day to 05:00 the next
		// day. For example, an axis start of 14:30 on day D gives D 00:00 to D+1 05:00. The clone
		// keeps the axis's own Calendar unchanged.
		if (days.isEmpty()) {
			startTime = (Calendar) ((Calendar) schedule.getAxisSpan().get(
					AxisSpan.SpanType.startTime)).clone();
			startTime.set(Calendar.MILLISECOND, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			
			endTime  = (Calendar) startTime.clone();
			endTime.add(Calendar.DAY_OF_YEAR, 1);
			endTime.add(Calendar.HOUR_OF_DAY, 5);
		}
		else {
			// With play days the window runs from the first day's beginning to five hours past the
			// last day's end.
			startTime = days.get(0).getBeginningOfDay();
			endTime =  days.get(days.size() - 1).getEndOfDay();
			endTime.add(Calendar.HOUR_OF_DAY, 5);
		}
		
		List<Location> ls = new ArrayList<>((List) schedule.getAxisSpan().get(
				AxisSpan.SpanType.location));
		if (ls.isEmpty()) { 
			
			// we are not rendering anything at all then
			return entities;
		}
		final Location l;
		// The reference location is the only shown location if there is one. Otherwise it is
		// whichever location the set iterator yields first for the areas key equal to the shown
		// list, compared element by element in order. Failing both, it is LocationImpl.getEarth().
		if (ls.size() == 1)
			l = ls.get(0);
		else {
			if (areas.containsKey(ls))
				l = areas.get(ls).iterator().next();
			else
				l = LocationImpl.getEarth();
		}
		// One spans result set serves all three loops below and is filtered per entity inside
		// init.
		DataSet spans = CMSEP.spans.runQuery(l, sh.getCup(), 
				startTime.getTimeInMillis(), endTime.getTimeInMillis());
		
		Set<Match> ms = new HashSet<>();
		// Matches are queried once per shown location, while schedule items and rounds use only
		// the reference location. Each set merges duplicate query rows and changed entities by
		// equality.
		for (Location ll : ls)
			ms.addAll(matches.getEntities(Match.class, ll, sh.getCup(), startTime, endTime));
		ms.addAll(changes.getChanged(Match.class, sh.getEdition(), 
				startTime, endTime, l));
		for (Match m : ms) {
			ScheduleMatch sm = new ScheduleMatch(m, schedule.getScheduleViewer());
			// Only entities for which init returns true, meaning they have no unscheduled pending
			// change, are added to the result.
			if (init(sm, spans))
				entities.add(sm);
		}
		
		Set<ScheduleItem> ses = new HashSet<>(CMSEP.scheduleItems.getEntities(
				ScheduleItem.class, l, sh.getCup(), startTime, endTime));
		ses.addAll(changes.getChanged(ScheduleItem.class, sh.getEdition(), 
				startTime, endTime, l));
		for (ScheduleItem si : ses) {
			ScheduleItemEntity sm = new ScheduleItemEntity(si, schedule.getScheduleViewer());
			if (init(sm, spans))
				entities.add(sm);
		}
		
		Set<Round> rs = new HashSet<>(CMSEP.roundss.getEntities(Round.class, l, 
				sh.getCup(), startTime, endTime));
		rs.addAll(changes.getChanged(Round.class, sh.getEdition(), 
				startTime, endTime, l));
		for (Round r : rs) {
			ScheduleRound sr = new ScheduleRound(r, schedule.getScheduleViewer());
			if (init(sr, spans))
				entities.add(sr);
		}
		
		return entities;
	}

	private boolean init(ScheduleEntity entity, DataSet spans) {
		entity.setScheduler(new DelayedScheduler(changes));
		entity.setChanges(changes);
		// A pending change overrides the stored schedule values, and a change that is not
		// scheduled drops the entity from the result.
		if (changes.isChanged(entity.getEntity())) {
			ScheduleChange change = changes.getChange(entity.getEntity());
			if (!change.isScheduled())
				return false;
			entity.getAxisSpan().set(AxisSpan.SpanType.location, change.location, false);
			entity.getAxisSpan().set(AxisSpan.SpanType.startTime, change.calendar, false);
			entity.getAxisSpan().set(AxisSpan.SpanType.timeSpan, change.duration, false);
		}
		else {
			// Without a change, the stored row is found by filtering spans on seid. If no row
			// matches, the axis span stays as constructed and the entity is still kept.
			spans.filter(new QueryFilter("seid", 
					"" + entity.getEntity().getId(), false));
			if (spans.next()) {
				Location l = (Location) spans.getEntity();
				Calendar st = Util.createFromMillis(spans.getLong("startTime"));
				long ts = spans.getLong("duration");
				entity.getAxisSpan().set(AxisSpan.SpanType.location, l, true);
				entity.getAxisSpan().set(AxisSpan.SpanType.startTime, st, true);
				entity.getAxisSpan().set(AxisSpan.SpanType.timeSpan, ts, true);
			}
		}
		// The viewer is refreshed for each kept entity once its axis span has been set.
		entity.getViewer().refresh(entity);
		return true;
	}
	
	@Override
	public void setScheduleEntityProvider(ScheduleEntityProvider provider) {
		this.provider = provider;
	}
}
