/*
 * Reads and writes one arena's opening hours for each edition day: the opening time, the closing
 * time, whether the closing time is fixed, and the maximum game count. These are stored as rows in
 * sched.openingHours, keyed by arena and edition day. Times are milliseconds since the start of
 * the day, and the Calendar methods convert between that and hour and minute fields. Reads go
 * through queries cached under the openinghours taint, and every write query carries that taint. A
 * static helper lists the arena and day pairs in an edition whose maximum game count is zero.
 */
package modules.schedule.impl;

import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionDayImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;

public class OpeningHoursImpl implements OpeningHours {

    /**
     * The SQL takes the edition, and the two filters pick the arena and the day; callers pass the
     * arena, the day and the day's edition.
     */
    @Filter({"arenaId=%d", "editionDayId=%d"})
    @Cached(Taints.openinghours)
    private static final Query getOpeningHours = new Query(OpeningHoursImpl.class, 0,
            "SELECT oo.* FROM sched.openingHours AS oo, cm.rel_editionLocations AS el"
            + "\tWHERE oo.arenaId = el.locationId AND el.editionId = %d");

    /**
     * Returns one tuple per row, loading the arena and the edition day by id. It uses the
     * getClosedArenas query declared further down, which is fine because static fields are set
     * before the method can run.
     */
    public static List<Tuple<Arena, EditionDay>> getClosedArenas(Edition edition) {
        DataSet ds = getClosedArenas.runQuery(edition);
        List<Tuple<Arena, EditionDay>> list = new ArrayList<Tuple<Arena, EditionDay>>();
        while (ds.next()) {
            list.add(Tuple.create(
                    (Arena) ArenaImpl.SQL.getEntity(Integer.valueOf(ds.getInt("arenaId"))),
                    (EditionDay) EditionDayImpl.SQL.getEntity(Integer.valueOf(ds.getInt("editionDayId")))));
        }
        return list;
    }

    @Taint(Taints.openinghours)
    private static final Query setOpeningTime = new Query(OpeningHoursImpl.class, 1,
            "SELECT sched.update_openingTime(0,%d,%d,%d)");

    @Taint(Taints.openinghours)
    private static final Query setClosingTime = new Query(OpeningHoursImpl.class, 2,
            "SELECT sched.update_closingTime(0,%d,%d,%d)");

    @Taint(Taints.openinghours)
    private static final Query setClosingTimeFixed = new Query(OpeningHoursImpl.class, 11332,
            "SELECT sched.update_closingTimeFixed(0,%d,%d,%d)");

    @Taint(Taints.openinghours)
    private static final Query setMaxGameCount = new Query(OpeningHoursImpl.class, 3,
            "SELECT sched.update_maxGameCount(0,%d,%d,%d)");

    @Taint(Taints.openinghours)
    private static final Query cloneOpeningHoursToLocation = new Query(OpeningHoursImpl.class, 4,
            "SELECT sched.clone_OpeningHours(0,%d,%d,%d)");

    @Taint(Taints.openinghours)
    private static final Query cloneOpeningHoursToEdition = new Query(OpeningHoursImpl.class, 5,
            "SELECT sched.clone_OpeningHours(0,%d,%d)");

    /**
     * The count is written as NULL rather than 0, and isClosed treats NULL as open but 0 as
     * closed.
     */
    @Taint(Taints.openinghours)
    private static final Query removeMaxGameCount = new Query(OpeningHoursImpl.class, 6,
            "SELECT sched.update_maxGameCount(0,%d,%d,NULL)");

    /**
     * Returns the latest opening time on the given day across all arenas linked to the edition.
     */
    @Cached(Taints.openinghours)
    private static final Query getMaxOpeningHour = new Query(OpeningHoursImpl.class, 7,
            "SELECT max(oo.openingTime) FROM sched.openingHours AS oo, cm.rel_editionLocations AS el"
            + "\tWHERE oo.arenaId = el.locationId AND el.editionId = %d AND oo.editionDayId = %d");

    /**
     * An arena counts as closed on a day when its maxGameCount is 0; the join to cm.editionDays
     * keeps only days of the same edition.
     */
    @Cached(Taints.openinghours)
    private static final Query getClosedArenas = new Query(OpeningHoursImpl.class, 811,
            "SELECT arenaId, editionDayId FROM sched.openingHours AS oo, cm.rel_editionLocations AS el, cm.editionDays AS ed"
            + "\tWHERE ed.id = editionDayId AND oo.arenaId = el.locationId AND ed.editionId = el.editionId AND el.editionId = %d AND maxGameCount = 0");

    private Arena arena;

    public OpeningHoursImpl(Arena arena) {
        this.arena = arena;
    }

    @Override
    public Arena getArena() {
        return arena;
    }

    @Override
    public long getOpeningTime(EditionDay day) {
        // Returns -1 when the arena has no row for that day.
        DataSet ds = getOpeningHours.runQuery(arena, day, day.getEdition());
        if (ds.next()) {
            return ds.getLong("openingTime");
        } else {
            return -1;
        }
    }

    @Override
    public void setOpeningTime(EditionDay day, long time) {
        setOpeningTime.runQuery(arena, day, time);
    }

    @Override
    public void setClosingTimeFixed(EditionDay day, boolean fixed) {
        setClosingTimeFixed.runQuery(arena, day, fixed ? 1 : 0);
    }

    @Override
    public long getClosingTime(EditionDay day) {
        DataSet ds = getOpeningHours.runQuery(arena, day, day.getEdition());
        if (ds.next()) {
            return ds.getLong("closingTime");
        } else {
            return -1;
        }
    }

    @Override
    public void setClosingTime(EditionDay day, long time) {
        setClosingTime.runQuery(arena, day, time);
    }

    @Override
    public int getMaxGameCount(EditionDay day) {
        DataSet ds = getOpeningHours.runQuery(arena, day, day.getEdition());
        if (ds.next()) {
            return ds.getInt("maxGameCount");
        } else {
            // A missing row also gives 0 here, but isClosed still reports such a day as open.
            return 0;
        }
    }

    @Override
    public void setMaxGameCount(EditionDay day, int count) {
        setMaxGameCount.runQuery(arena, day, count);
    }

    /**
     * Returns true only when a row exists, maxGameCount is non-null and it equals 0.
     */
    @Override
    public boolean isClosed(EditionDay day) {
        DataSet ds = getOpeningHours.runQuery(arena, day, day.getEdition());
        if (ds.next()) {
            if (!ds.isNull("maxGameCount")) {
                return ds.getInt("maxGameCount") == 0;
            }
        }
        return false;
    }

    @Override
    public void cloneTo(EditionDay day, Location location) {
        cloneOpeningHoursToLocation.runQuery(arena, day, location);
    }

    @Override
    public void cloneTo(EditionDay day) {
        cloneOpeningHoursToEdition.runQuery(arena, day);
    }

    @Override
    public void removeMaxGameCount(EditionDay day) {
        removeMaxGameCount.runQuery(arena, day);
    }

    /**
     * For each play day, the arena's opening time is set to the latest opening time among the
     * edition's arenas on that day. When that query yields 0, 08:00 is used instead, which is 8 ×
     * 3,600,000 = 28,800,000 ms.
     */
    @Override
    public void init(Edition edition) {
        for (EditionDay day : edition.getPlayDays()) {
            long time = getMaxOpeningHour.getLongValue(edition, day);
            if (time == 0) {
                time = 1000 * 60 * 60 * 8;
            }
            setOpeningTime(day, time);
        }
    }

    /**
     * The stored milliseconds are split into hours and minutes. For 09:30, 34,200,000 / 3,600,000
     * = 9 hours, and the remaining 1,800,000 / 60,000 = 30 minutes. A missing row gives -1, which
     * truncates to 00:00.
     */
    @Override
    public Calendar getOpeningCalendar(EditionDay day) {
        Calendar c = day.getBeginningOfDay();
        long ms = getOpeningTime(day);
        int hours = (int) (ms / (1000 * 60 * 60));
        c.set(Calendar.HOUR_OF_DAY, hours);
        int mins = (int) (ms - (hours * 1000 * 60 * 60)) / (1000 * 60);
        c.set(Calendar.MINUTE, mins);
        return c;
    }

    @Override
    public void setOpeningCalendar(EditionDay day, Calendar cal) {
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int mins = cal.get(Calendar.MINUTE);
        // The largest value, 23:59, is 86,340,000 ms, which fits in int arithmetic before being
        // widened to long.
        long ms = hours * 1000 * 60 * 60 + mins * 1000 * 60;
        setOpeningTime(day, ms);
    }

    /**
     * A stored 0 becomes 86,400,000 ms, so HOUR_OF_DAY is set to 24; a lenient Calendar turns that
     * into 00:00 of the following day.
     */
    @Override
    public Calendar getClosingCalendar(EditionDay day) {
        Calendar c = day.getBeginningOfDay();
        long ms = getClosingTime(day);
        // a closing time of 0 means midnight at the end of the day
        if (ms == 0) {
            ms += 1000 * 60 * 60 * 24;
        }
        int hours = (int) (ms / (1000 * 60 * 60));
        c.set(Calendar.HOUR_OF_DAY, hours);
        int mins = (int) (ms - (hours * 1000 * 60 * 60)) / (1000 * 60);
        c.set(Calendar.MINUTE, mins);
        return c;
    }

    @Override
    public void setClosingCalendar(EditionDay day, Calendar cal) {
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int mins = cal.get(Calendar.MINUTE);
        long ms = hours * 1000 * 60 * 60 + mins * 1000 * 60;
        setClosingTime(day, ms);
    }

    /**
     * The result is the calendar's time minus the same calendar after Util.cleanSmallTimes has
     * been applied to it.
     */
    @Override
    public long getOpeningTimeInMillis(EditionDay day) {
        Calendar cal = getOpeningCalendar(day);
        long ms = cal.getTimeInMillis();
        Util.cleanSmallTimes(cal);
        long midnight = cal.getTimeInMillis();
        return ms - midnight;
    }

    /**
     * The baseline comes from a fresh getBeginningOfDay rather than from the closing calendar, so
     * the time is measured from this day even when a 0 closing time was moved past midnight.
     */
    @Override
    public long getClosingTimeInMillis(EditionDay day) {
        Calendar cal = getClosingCalendar(day);
        long ms = cal.getTimeInMillis();
        cal = day.getBeginningOfDay();
        Util.cleanSmallTimes(cal);
        long midnight = cal.getTimeInMillis();
        return ms - midnight;
    }

    /**
     * Returns false when the arena has no row for that day.
     */
    @Override
    public boolean isClosingTimeFixed(EditionDay day) {
        DataSet ds = getOpeningHours.runQuery(arena, day, day.getEdition());
        if (ds.next()) {
            return ds.isTrue("closingTimeFixed");
        } else {
            return false;
        }
    }
}
