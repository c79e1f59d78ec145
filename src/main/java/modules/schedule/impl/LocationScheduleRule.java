/*
 * A schedule rule that limits how many matches teams may play on a chosen set of arenas. Its
 * parameters live in a LocationData object that the base rule reads and writes through getData and
 * setData. Each setter reads the current data, changes one field and writes the whole object back.
 * getDescription builds a text from those fields, and imposeConstraints hands the same limits to
 * the scheduler once each for the rule's categories, divisions and teams.
 */
package modules.schedule.impl;

import algorithm.schedule.ConstraintScheduler;

import common.Util;
import common.context.Context;

import db.DataSet;

import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Team;
import modules.schedule.iface.Arena;

@EntityTable("sched.schedulerules")
public class LocationScheduleRule extends ScheduleRuleImpl {

    private static final long serialVersionUID = 1546589L;

    /**
     * A value of -1 in max or min means no bound is set, arenas holds arena ids rather than
     * entities, and all asks for every match to be on the chosen arenas.
     */
    public static class LocationData {
        public int max = -1;
        public int min = -1;
        public List<Integer> arenas;
        public boolean all;
    }

    public LocationScheduleRule(DataSet rs) {
        super(rs);
    }

    public void setMax(int max) {
        LocationData data = getData(LocationData.class);
        data.max = max;
        setData(data);
    }

    public void setMin(int min) {
        LocationData data = getData(LocationData.class);
        data.min = min;
        setData(data);
    }

    public void setAll(boolean all) {
        LocationData data = getData(LocationData.class);
        data.all = all;
        setData(data);
    }

    /**
     * Only the arena ids are stored, so the saved data holds plain integers.
     */
    public void setArenas(List<Arena> arenas) {
        LocationData data = getData(LocationData.class);
        data.arenas = Util.convertList(arenas,
                new Util.Converter<Arena, Integer>() {

                    @Override
                    public Integer convert(Arena s) {
                        return s.getId();
                    }
                });
        setData(data);
    }

    /**
     * Each stored id is looked up through ArenaImpl.SQL on every call, so callers that call this
     * more than once repeat the lookups.
     */
    public List<Arena> getArenas() {
        LocationData data = getData(LocationData.class);
        return Util.notNull(Util.convertList(data.arenas,
                new Util.Converter<Integer, Arena>() {

                    @Override
                    public Arena convert(Integer id) {
                        return ArenaImpl.SQL.getEntity(id);
                    }
                }));
    }

    private String getLocationString() {
        return "";
    }

    /**
     * The label depends on how many arenas are chosen. None gives the "no arena chosen" text. More
     * than four gives a count, so five arenas yield the count text with 5. One to four are listed
     * by name in the cup's arena_simple format and joined by common.T.and.
     */
    private String getArenasLabel() {
        if (getArenas().isEmpty()) {
            return common.T.T("(Ingen spelplan vald)");
        } else if (getArenas().size() > 4) {
            return common.T.T("X st valda spelplaner", getArenas().size());
        } else {
            String format = Context.getContext().getCup().getFormats().format("<*'arena_simple'*>");
            return common.T.and(Util.getNamedList(getArenas(), format));
        }
    }

    /**
     * The all flag is checked first and wins over any bounds. After that, only values above 0
     * count as set, so 0 and -1 act alike. For example min=2, max=-1 gives the "Minst 2 match(er)"
     * text, and min=0, max=0 falls through to the text with question marks.
     */
    @Override
    public String getDescription() {
        LocationData data = getData(LocationData.class);
        if (data.all) {
            return common.T.T("Alla matcher ska spelas på X", getArenasLabel());
        } if (data.min > 0 && data.max > 0) {
            return common.T.T("Minst X och som mest Y match(er):Y på Z", data.min, data.max, getArenasLabel());
        } else if (data.max > 0) {
            return common.T.T("Som mest X match(er):X på Y", data.max, getArenasLabel());
        } else if (data.min > 0) {
            return common.T.T("Minst X match(er):X på Y", data.min, getArenasLabel());
        } else {
            return common.T.T("Minst ? och som mest ? matcher på (Välj spelplaner)", getArenasLabel());
        }
    }

    /**
     * When all is set, -1 is passed for both bounds instead of the stored min and max; the same
     * arena list goes with each of the three groups.
     */
    @Override
    public void imposeConstraints(ConstraintScheduler scheduler) {
        LocationData data = getData(LocationData.class);
        scheduler.imposeTeamArenaLimits(getArenas(), data.all ? -1 : data.min, data.all ? -1 : data.max,
                getCategories().toArray(new Category[]{}));
        scheduler.imposeTeamArenaLimits(getArenas(), data.all ? -1 : data.min, data.all ? -1 : data.max,
                getDivisions().toArray(new Division[]{}));
        scheduler.imposeTeamArenaLimits(getArenas(), data.all ? -1 : data.min, data.all ? -1 : data.max,
                getTeams().toArray(new Team[]{}));
    }

    public static String getStaticDescription() {
        return common.T.T("Minst \\X och som mest \\Y matcher på ???");
    }

    @Override
    public Object getData() {
        return getData(LocationData.class);
    }
}
