/*
 * Represents one calendar day of a cup edition, loaded from a database row into plain day, month
 * and year fields, with flags for whether it is a play day and whether its schedule and referees
 * are published. Date views such as Calendar, Date, day bounds and display names are rebuilt from
 * those three fields on every call. Neighbouring days, ranges of days and the matches that start
 * on this day come from parameterised queries keyed by the edition id and the stored date. The
 * setters update the field and write the column only when the value actually changes.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;

@EntityTable("cm.editionDays")
public class EditionDayImpl extends EntityImpl implements EditionDay {

    /**
     * The string placeholders are filled in the order of the arguments later passed to getEntity
     * or getEntities.
     */
    public static final Query SQL = new Query(
            EditionDayImpl.class,
            4,
            "SELECT * FROM cm.entityView_editionDays WHERE id = %d");


    public static final Query getAllByEdition = new Query(
            EditionDayImpl.class,
            0,
            "SELECT * FROM cm.entityView_editionDays " +
            "WHERE editionId = %d " +
            "ORDER BY year, month, day");

    public static final Query getOneByEditionAndIndex = new Query(
            EditionDayImpl.class,
            2,
            "SELECT * FROM cm.editionDays " +
            "WHERE editionId = %d AND index = %d ");

    /**
     * Days strictly earlier than the given year, month and day within one edition, nearest first.
     * Year is passed three times and month twice because each term of the OR needs its own
     * placeholder.
     */
    public static final Query getPrevoius = new Query(
            EditionDayImpl.class,
            5,
            "SELECT * FROM cm.entityView_editionDays " +
            "WHERE editionId = %d AND " +
            "\t\t(year < %d OR (year = %d AND month < %d) OR (year = %d AND month = %d AND day < %d))  ORDER BY year DESC, month DESC, day DESC");

    /**
     * Mirror of the previous query: days strictly later, in ascending date order, so the nearest
     * later day comes first.
     */
    public static final Query getNext = new Query(
            EditionDayImpl.class,
            6,
            "SELECT * FROM cm.entityView_editionDays WHERE editionId = %d AND " +
            "\t\t(year > %d OR (year = %d AND month > %d) OR (year = %d AND month = %d AND day > %d))  ORDER BY year, month, day");

    public static final String niceFormat = "<'date' format='date(EEEE dd MMM)'>";

    /**
     * Matches whose scheduled start time falls on this day, found by mapping each start time to an
     * edition-day id and comparing it with this day. Results are ordered by start time, then
     * location.
     */
    @Cached( {Taints.schedule, Taints.general} )
    private static final Query getMatches = new Query(
            EditionDayImpl.class,
            7,
            "SELECT m.* FROM cm.entityView_matches AS m," +
            "\t\t\t\t cm.rounds AS r, " +
            "\t\t\t\t cm.divisions AS d," +
            "\t\t\t\t sched.scheduleEntities AS se" +
            "\t \tWHERE m.id = se.entityId AND " +
            "r.id = m.roundId AND " +
            "d.id = r.divisionId AND " +
            "d.editionId = %d AND cm.get_editionDayId(0,%d,se.startTime) = %d ORDER BY startTime, se.locationId");

    /**
     * Same join with an extra filter on the division's sub-cup, used only to test whether any such
     * match exists.
     */
    @Cached( {Taints.schedule, Taints.general} )
    private static final Query getMatchesBySubCup = new Query(
            EditionDayImpl.class,
            8,
            "SELECT m.* FROM cm.entityView_matches AS m," +
            "\t\t\t\t cm.rounds AS r, " +
            "\t\t\t\t cm.divisions AS d," +
            "\t\t\t\t sched.scheduleEntities AS se" +
            "\t \tWHERE m.id = se.entityId AND " +
            "r.id = m.roundId AND " +
            "d.id = r.divisionId AND " +
            "d.editionId = %d AND cm.get_editionDayId(0,%d,se.startTime) = %d  AND d.subcupId = %d ORDER BY startTime, se.locationId");

    private static final long serialVersionUID = 7686809110818036982L;

    /**
     * Consumes the data set until next() returns false and builds one entity per row, so an empty
     * result gives an empty list.
     */
    public static List<EditionDayImpl> read(DataSet ds) {
        List<EditionDayImpl> list = new ArrayList<EditionDayImpl>();
        while (ds.next()) {
            list.add(new EditionDayImpl(ds));
        }
        return list;
    }

    /**
     * Month is stored 1-based (1 = January); every Calendar built below subtracts one.
     */
    private int day;
    private int month;
    private int year;
    private String name;
    private int index;
    private int editionId;

    private boolean playDay;

    private boolean schedulePublished;
    private boolean refereesPublished;

    public EditionDayImpl(DataSet rs) {
        super(rs);
        day = rs.getInt("day");
        month = rs.getInt("month");
        year = rs.getInt("year");
        name = rs.getString("name");
        index = rs.getInt("index");
        editionId = rs.getInt("editionId");
        playDay = rs.isTrue("playDay");
        schedulePublished = rs.isTrue("schedulePublished");
        refereesPublished = rs.isTrue("refereesPublished");
    }


    public boolean isPlayday() {
        return playDay;
    }
    public void setPlayday(boolean playday) {
        if (playday != playDay) {
            this.playDay = playday;
            set("cm.editionDays", "playday", playday);
        }
    }

    public int getDay() {
        return day;
    }

    public Edition getEdition() {
        return EditionImpl.SQL.getEntity(editionId);
    }

    public int getIndex() {
        return index;
    }

    public int getMonth() {
        return month;
    }

    @Override
    public Name getName() {
        CompositeName name = new CompositeName();
        name.add("month", month);
        name.add("day", day);
        name.add("year", year);
        name.add("weekday", new SimpleDateFormat("EEEE").format(getDate()));
        name.add("shortWeekday", new SimpleDateFormat("EEE").format(getDate()));
        // Null and empty names are both left out, so callers formatting the name see no "name"
        // part at all.
        if (this.name != null && ! this.name.equals("")) {
            name.add("name", this.name);
        }
        name.add("index", index);
        // Milliseconds since the epoch, so a date-formatting pattern can be applied to this part.
        name.add("date", getDate().getTime());
        return  name;
    }

    public Date getDate() {
        return getCalendar().getTime();
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        Util.cleanSmallTimes(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so a stored month of 3 becomes Calendar.MARCH.
        calendar.set(Calendar.MONTH, month - 1);
        return calendar;
    }


    public int getYear() {
        return year;
    }

    /**
     * Orders days by their midnight instants, which agrees with the field-by-field order used by
     * before and after.
     */
    public int compareTo(EditionDay other) {
        return getDate().compareTo(other.getDate());
    }

    /**
     * Always non-negative. Counts 24-hour periods, rounded to the nearest whole day so that a
     * daylight-saving shift of an hour does not change the count: two dates 2 days apart give
     * 172,800,000 / 86,400,000 = 2.
     */
    public int getDayDiff(EditionDay other) {
        long adam = getDate().getTime();
        long eve = other.getDate().getTime();
        long diff = adam - eve;

        // Swapping the sign makes the result independent of argument order: day 10 against day 12
        // gives 2, the same as 12 against 10.
        if (diff < 0) {
            diff = Math.abs(diff);
            return (int) Math.round(diff / (double) (1000 * 60 * 60 * 24));
        }

        return (int) Math.round(diff / (double) (1000 * 60 * 60 * 24));
    }

    /**
     * Descending order puts the closest earlier day of the same edition first.
     */
    public EditionDay previous() {
        return getPrevoius.getEntity(
                editionId, year, year, month, year, month, day);
    }

    public EditionDay next() {
        return getNext.getEntity(
                editionId, year, year, month, year, month, day);
    }

    /**
     * Returns the inclusive range from this day to the given day. The days after this one are
     * intersected with the days before the target, and retainAll keeps the ascending order of the
     * first list. Then this day is put at the front and the target at the end. Example: edition
     * days 1 to 5, this = 2, to = 4: the later days are 3, 4, 5; the earlier days are 1, 2, 3; the
     * intersection is 3; the result is 2, 3, 4. If to equals this, the result is just this day.
     */
    public List<EditionDay> to(EditionDay to) {
        List<EditionDay> days = getNext.getEntities(
                EditionDay.class, editionId, year, year,
                month, year, month, day);
        // These locals shadow the fields, so the second query is keyed on the target's date, not
        // this day's.
        int year = to.getYear();
        int month = to.getMonth();
        int day = to.getDay();
        days.retainAll(
                getPrevoius.getEntities(
                        EditionDay.class, editionId, year, year,
                        month, year, month, day
                )
        );

        days.add(0, this);
        if (!Util.equals(this, to)) {
            days.add(to);
        }

        return days;
    }

    public boolean before(EditionDay ed) {
        int year = ed.getYear();
        int month = ed.getMonth();
        int day = ed.getDay();

        // Lexicographic comparison on year, then month, then day, with no Calendar involved. For
        // example, 2/3 of one year is before 1/1 of the next year because the year decides first.
        return this.year < year ||
               ((this.year == year) && (this.month < month)) ||
               ((this.year == year) && (this.month == month) && (this.day < day));
    }

    public boolean after(EditionDay ed) {
        int year = ed.getYear();
        int month = ed.getMonth();
        int day = ed.getDay();

        return this.year > year ||
               ((this.year == year) && (this.month > month)) ||
               ((this.year == year) && (this.month == month) && (this.day > day));
    }

    public void setName(String name) {
        // Name must not be null, since equals is called on it. An unchanged name causes no write.
        if (! name.equals(this.name)) {
            this.name = name;
            set("cm.editionDays", "name", name);
        }
    }

    public Calendar getBeginningOfDay() {
        Calendar calendar = Calendar.getInstance();
        Util.cleanSmallTimes(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar;
    }

    public Calendar getEndOfDay() {
        Calendar calendar = Calendar.getInstance();
        Util.cleanSmallTimes(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        // With a lenient Calendar, hour 24 rolls over to midnight at the start of the following
        // day.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        return calendar;
    }

    public List<Match> getMatches() {
        return getMatches.getEntities(Match.class, editionId, editionId, this);
    }

    public boolean hasMatches(SubCup subcup) {
        return ! getMatchesBySubCup.getEntities(Match.class, editionId, editionId, this, subcup).isEmpty();
    }


    /**
     * Both comparisons are strict, so an instant exactly at either midnight bound is not
     * contained.
     */
    public boolean contains(Calendar calendar) {
        return getBeginningOfDay().before(calendar) && getEndOfDay().after(calendar);
    }

    public boolean hasMatches() {
        // Runs the full match query and counts the rows; the sub-cup overload below only checks
        // that its list is non-empty.
        return getMatches().size() > 0;
    }


    public boolean isSchedulePublished() {
        return schedulePublished;
    }

    public boolean isRefereesPublished() {
        return refereesPublished;
    }

    /**
     * Unlike setPlayday and setName, the cached schedulePublished field is not updated here, so
     * isSchedulePublished keeps returning the value read at construction.
     */
    public void setSchedulePublished(boolean publish) {
        easySet("schedulePublished", publish);
    }

    public void setRefereesPublished(boolean publish) {
        easySet("refereesPublished", publish);
    }

    /**
     * Uses the language's locale, unlike getName, whose weekday names come from the default
     * locale.
     */
    public String formatDate(Language lang, String pattern) {
        return new SimpleDateFormat(pattern, lang.getLocale()).format(getDate());
    }
}
