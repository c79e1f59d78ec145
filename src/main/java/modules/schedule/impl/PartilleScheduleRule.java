/*
 * A schedule rule that gives lists of time intervals for one edition day, keyed by an integer
 * size. Its data is a TimeDayData object read and written through the base rule's getData and
 * setData. imposeConstraints passes the day and the whole interval map to the scheduler once each
 * for the rule's categories, divisions and teams.
 */
package modules.schedule.impl;

import algorithm.schedule.ConstraintScheduler;

import common.HashListMap;

import db.DataSet;

import java.util.Collections;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.cup.impl.EditionDayImpl;

@EntityTable("sched.schedulerules")
public class PartilleScheduleRule extends ScheduleRuleImpl {

    private static final long serialVersionUID = 5657722790195771551L;

    /**
     * The constructor starts with an empty map so a new rule has no intervals; editionDayId starts
     * at 0 until a day is set.
     */
    public static class TimeDayData {
        public int editionDayId;
        public HashListMap<Integer, TimeIntervals> times;

        public TimeDayData() {
            times = new HashListMap<>();
        }

        /**
         * The day is loaded through EntityFactory on each call, and getDescription treats a null
         * result as no day chosen.
         */
        public EditionDay getEditionDay() {
            return EntityFactory.get(editionDayId, EditionDayImpl.class);
        }
    }

    public PartilleScheduleRule(DataSet rs) {
        super(rs);
    }

    /**
     * For a size with no entry, a single default TimeIntervals comes back in an immutable list
     * that is not stored, so changes to it are neither allowed nor kept.
     */
    public List<TimeIntervals> getTimeInterval(int size) {
        TimeDayData data = getData(TimeDayData.class);
        if (data.times.containsKey(size)) {
            return data.times.get(size);
        } else {
            return Collections.singletonList(new TimeIntervals());
        }
    }

    @Override
    public String getDescription() {
        TimeDayData data = getData(TimeDayData.class);
        if (data.getEditionDay() != null) {
            return common.T.T("Speltider den X/Y", data.getEditionDay().getDay(), data.getEditionDay().getMonth());
        } else {
            return common.T.T("Speltider -=Välj en dag=-");
        }
    }

    public EditionDay getEditionDay() {
        return getData(TimeDayData.class).getEditionDay();
    }

    /**
     * The day must be non-null, since its id is read at once; the other data fields are left as
     * they were.
     */
    public void setEditionDay(EditionDay editionDay) {
        TimeDayData data = getData(TimeDayData.class);
        data.editionDayId = editionDay.getId();
        setData(data);
    }

    @Override
    public Object getData() {
        return getData(TimeDayData.class);
    }

    /**
     * The edition day is loaded again for each of the three scheduler calls.
     */
    @Override
    public void imposeConstraints(ConstraintScheduler scheduler) {
        TimeDayData data = getData(TimeDayData.class);

        scheduler.imposeTeamTimeDayLimits(data.getEditionDay(),
                data.times, getCategories().toArray(new Category[]{}));
        scheduler.imposeTeamTimeDayLimits(data.getEditionDay(),
                data.times, getDivisions().toArray(new Division[]{}));
        scheduler.imposeTeamTimeDayLimits(data.getEditionDay(),
                data.times, getTeams().toArray(new Team[]{}));
    }
}
