/*
 * Loads the referee matches shown on the schedule. First it picks a time window: the edition's
 * play days, or the day of the schedule's start time if the edition has none. Then, for each
 * location on the schedule axis, it runs one spans query and one matches query over that window.
 * Each match is wrapped as a RefereeScheduleMatch. init then copies that match's location, start
 * time and duration from the spans result onto the entity's axis span.
 */
package renterio.schedulenew.bundle.referee;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;

import renterio.SelectionHandler;
import renterio.schedulenew.axis.AxisSpan.SpanType;
import renterio.schedulenew.bundle.ScheduleEntityCreator;
import renterio.schedulenew.bundle.referee.component.RefereeScheduleMatch;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleEntityProvider;
import renterio.schedulenew.control.Schedule;

public class RSEP implements ScheduleEntityCreator{

    /**
     * Placeholders in order: parent location id, cup id, window start and window end as epoch
     * milliseconds (%tQ of a Calendar). The lft/rgt test keeps locations nested under the parent,
     * including the parent itself. hidden is 1 minus the number of cash.matches rows for the
     * match, so it is 1 when there is no row and 0 when there is one.
     */
    @Cached({Taints.schedule,Taints.general})
	private final static Query matches= new Query(RSEP.class,0,
            "SELECT m.*, (SELECT 1-count(*) FROM cash.matches WHERE matchId = m.id) AS hidden "+
			"\tFROM " +
	"cm.entityView_matches AS m, sched.scheduleEntities AS se, locations AS parent, locations AS l\n"+
    "\tWHERE se.entityId = m.id AND\n"+
    "\t\tparent.id = %d AND\n"+
    "\t\tl.cupId = %d AND\n"+
	"\t\tl.lft >= parent.lft AND l.rgt <= parent.rgt AND\n"+
	"\t\tse.startTime BETWEEN %tQ AND %tQ AND\n"+
	"\t\tl.id = se.locationId\n"+
    		"\t\t\n");
    
    /**
     * Gives, for each schedule entity under the parent location, its start time, duration and full
     * location row. The window bounds here are plain millisecond longs (%d), unlike the Calendar
     * form that matches uses.
     */
    @Cached({Taints.schedule,Taints.location})
	private final static Query spans=new Query(RSEP.class,2,
            "SELECT se.entityId AS seid, se.startTime AS startTime, l.*, se.duration AS duration\n"+
    		"\tFROM entityView_locations AS l, locations AS parent, sched.scheduleEntities AS se\n"+
    		"WHERE se.locationId = l.id AND\n"+
            "\t%d = parent.id AND\n"+
            "\tl.cupId = %d AND\n"+
    		"\tl.lft >= parent.lft AND l.rgt <= parent.rgt AND\n"+
    		"\tse.startTime BETWEEN %d AND %d\n");

	public List<ScheduleEntity<?>> createScheduleEntities(
			Schedule schedule, SelectionHandler sh) {
		List<ScheduleEntity<?>> entities= new ArrayList<ScheduleEntity<?>>();
		List<EditionDay> days= sh.getEdition().getPlayDays();
		Calendar startTime=null;
		Calendar endTime=null;
		// With no play days, the window runs from midnight of the schedule's start day to 05:00
		// the next day. For example, an axis start of 14:30 on day D gives D 00:00 to D+1 05:00.
		if (days.isEmpty()){
			
			// Cloning keeps the truncation from changing the Calendar held by the schedule's axis
			// span.
			startTime=(Calendar)((Calendar)schedule.getAxisSpan().get(SpanType.startTime)).clone();
			startTime.set(Calendar.MILLISECOND,0);
			startTime.set(Calendar.SECOND,0);
			startTime.set(Calendar.MINUTE,0);
			startTime.set(Calendar.HOUR_OF_DAY,0);
			
			endTime=(Calendar)startTime.clone();
			endTime.add(Calendar.DAY_OF_YEAR,1);
			endTime.add(Calendar.HOUR_OF_DAY,5);
		}else{
			startTime = days.get(0).getBeginningOfDay();
		    endTime=days.get(days.size()-1).getEndOfDay();
		    // The window runs 5 hours past the end of the last play day, so late matches that run
		    // past that end still fall inside it.
		    endTime.add(Calendar.HOUR_OF_DAY,5);
		}
		List<Location> ls=(List<Location>)schedule.getAxisSpan().get(SpanType.location);

		// The loop walks a copy of the axis span's location list, so changes to that list during
		// the loop do not disturb the iteration.
		for (Location l : new ArrayList<Location>(ls)){
			// One spans result per location is shared by all of that location's matches; init
			// narrows it to each match in turn.
			DataSet spans=RSEP.spans.runQuery(l,sh.getCup(),startTime.getTimeInMillis(),endTime.getTimeInMillis());
			for (Match m : matches.getEntities(Match.class, l,sh.getCup(), startTime, endTime)){
				RefereeScheduleMatch sm=new RefereeScheduleMatch(m,schedule.getScheduleViewer());
				init(sm,spans);
				entities.add(sm);
			}
		}

		return entities;
	}

	/**
	 * This assumes spans has a row whose seid equals the entity's id. It filters to that row,
	 * steps onto it and reads the row as a Location, along with its startTime and duration
	 * columns. It then sets all three on the entity's axis span.
	 */
	private void init(ScheduleEntity<?> entity,DataSet spans){
	    spans.filter(new QueryFilter("seid",""+entity.getEntity().getId(),false));
	    spans.next();

		Location l = (Location)spans.getEntity();
		
		Calendar st= Util.createFromMillis(spans.getLong("startTime"));
		long ts = spans.getLong("duration");

		entity.getAxisSpan().set(SpanType.location,l,false);
		entity.getAxisSpan().set(SpanType.startTime,st,false);
		entity.getAxisSpan().set(SpanType.timeSpan,ts,false);
	}

	public void setScheduleEntityProvider(ScheduleEntityProvider provider) 
		{}

}
