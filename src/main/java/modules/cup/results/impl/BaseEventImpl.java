/*
 * Loads a match event row (match id, period and an absolute timestamp) from a DataSet and maps it
 * to cm.events; Start, Stop and goals build on it. getRelativeTime turns the stored timestamp into
 * elapsed play time with a SQL query over the match's Start and Stop events. setRelativeTime
 * inverts that by anchoring on a Start event or on the match's real date. Setters update the
 * field, then persist the column through the inherited set call.
 */
package modules.cup.results.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.Date;
import java.util.List;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.cup.results.iface.BaseEvent;
import modules.cup.wrap.MatchTimeWrapper;

@EntityTable(value = "cm.events")
@Cached(Taints.results)
@Taint(Taints.results)
public class BaseEventImpl extends EntityImpl implements BaseEvent {
    private static final long serialVersionUID = -2865124893546241476L;

    @Cached(Taints.results)
    public static final Query SQL = new Query(BaseEventImpl.class, 0, "SELECT * FROM cm.entityView_events WHERE id =%d");
    
    /**
     * For each event e of the match, minus the summed times of Start events up to e's time is
     * added to the summed times of earlier Stop events; with no such Start that sum is NULL and
     * COALESCE falls back to minus the scheduled start time.
     */
    @Cached({Taints.results, Taints.schedule})
    @Filter("id=%d")
    private final static Query getRelativeTimeModifier = new Query(BaseEventImpl.class, 1, "SELECT e.id AS id, COALESCE( (SELECT -sum(time) FROM cm.entityView_events \n" +
"\t\t\tWHERE matchId = %1$d AND\n" +
"\t\t\t  \tclass = %2$d AND\n" +
"\t\t\t  \ttime < e.time+1)\n" +
"+ \t\tCOALESCE((SELECT sum(time) FROM cm.entityView_events\n" +
"\t\t\tWHERE matchId = %1$d AND\n" +
"\t\t\t\tclass = %3$d AND\n" +
"\t\t\t\ttime < e.time  ),0),\n" +
"\t\t(SELECT -startTime FROM sched.scheduleEntities WHERE entityId = %1$d)  ) AS time\n" +
"\t\t\t\tFROM cm.events AS e WHERE matchId = %1$d\n");
    @Cached(Taints.results)
    private final static Query getEventsOfClass = new Query(BaseEventImpl.class, 2, "SELECT * FROM cm.entityView_events WHERE class = %d AND matchId = %d ORDER BY time DESC");
    
    @Cached(Taints.results)
    public final static Query getEvents = new Query(BaseEventImpl.class, 3, "SELECT * FROM cm.view_events WHERE matchid = %d ORDER BY time,id");

    public static List<BaseEvent> getEventsForMatch(int matchId) {
        return getEvents.getEntities(BaseEvent.class, matchId);
    }
    
    protected int matchId;
    private int period;
    private Date time;

    
    public BaseEventImpl(DataSet ds) {
        super(ds);
        matchId = ds.getInt("matchId");
        period = ds.getInt("period");
        time = new Date(ds.getLong("time"));
    }

    public int getMatchId() {
        return matchId;
    }

    public Match getMatch() {
        return (Match) MatchImpl.SQL.getEntity(matchId);
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
        set("events", "period", period);
    }

    @Override
    public Date getTime() {
        return this.time;
    }

    @Override
    public Date getRelativeTime() {
        // A negative modifier is added to the absolute time: an event at 5,400,000 ms after one
        // Start at 3,600,000 gets -3,600,000 and so 1,800,000. That result is clamped to at least
        // 1 ms, no row gives 0, and a non-negative modifier is returned unchanged.
        DataSet ds = getRelativeTimeModifier.runQuery(this.id, this.getMatch(), Start.class, Stop.class);
        if (!ds.next()) {
            return new Date(0);
        }
        long diff = ds.getLong("time");
        if (diff < 0) {
            return new Date(Math.max(this.time.getTime() + diff, 1));
        }
        return new Date(diff);
    }

    @Override
    public void setRelativeTime(Date date) {
        if (getRelativeTime().equals(date)) {
            return;
        }
        
        // Starts come newest first, so the latest Start whose relative time precedes the target
        // anchors it: a Start at 1,000 absolute and 200 relative with target 500 gives 1,300; with
        // no such Start the target is offset from the match's real date.
        for(Start s : getEventsOfClass.getEntities(Start.class, Start.class, this.getMatch())) {
            if (s.getRelativeTime().before(date)) {
                this.time = new Date(s.getTime().getTime() + date.getTime() - s.getRelativeTime().getTime());
                this.set("cm.events", "time", this.time.getTime());
                return;
            }
        }
        Date d = new MatchTimeWrapper(this.getMatch()).getRealDate();
        this.time = new Date(date.getTime() + d.getTime());
        this.set("cm.events", "time", this.time.getTime());
    }

    @Override
    public void setTime(Date date) {
        this.time = date;
        this.set("cm.events", "time", date.getTime());
    }
}
