/*
 * Static helpers for a tournament scheduler. They measure capacity and demand per area, arena size
 * and category, store and read the planner's team distributions, and re-pack entities already
 * scheduled on each arena. Every database access is a static Query constant with a numeric id,
 * whose %d placeholders are filled, in order, from the arguments given to getEntities, getIntValue
 * or runQuery. getNumberOfTeamSlotsMap builds on getNumberOfMatchSlotsMap, which in turn combines
 * getArenaAreas, getArenaSizes and the per-day slot query. The read queries are marked @Cached
 * against named taints, and the write queries carry @Taint.
 */
package modules.schedule;

import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.RoundImpl;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.impl.TournamentImpl;
import modules.lodging.impl.LodgingImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.SizeImpl;

public class SchedulingUtil {
    /**
     * Distinct capabilities that serve as the arena size of some rule template used by a category
     * in the given subcup and edition. The placeholders take the subcup, then the edition.
     */
    private static final Query getSizes = new Query(SchedulingUtil.class, 0, "SELECT DISTINCT s.* " +
            "	FROM entityView_capabilities AS s, " +
            "		cm.ruleTemplates AS rt, " +
            "		cm.rel_editionCategories AS ec" +
            "	WHERE s.id = rt.arenaSize AND " +
            "		rt.id = ec.ruleTemplateId AND " +
            "		ec.subcupId = %d AND " +
            "		ec.editionId = %d");

    /**
     * The query text has two placeholders (subcup, edition), but getCategoriesBySize passes the
     * size ahead of them. Each row exposes rt.arenaSize as sizeId, the column named in the filter,
     * and rows come ordered by gender, then age.
     */
    @Filter("sizeId=%d")
    private static final Query getCategoriesByEditionAndSize = new Query(SchedulingUtil.class, 1, "SELECT c.*, rt.arenaSize AS sizeId " +
            "	FROM cm.entityView_categories AS c, " +
            "		cm.ruleTemplates AS rt," +
            "		cm.rel_editionCategories AS ec" +
            "	WHERE c.id = ec.categoryId AND" +
            "		 ec.ruleTemplateId = rt.id AND" +
            "		 ec.subcupId = %d AND" +
            "		 ec.editionId = %d" +
            "	ORDER BY c.gender, c.age");

    /**
     * Sums maxGameCount over the opening hours of arenas that carry the size capability, either
     * directly or through their parent location. The arena's lft+1 must fall inside the area's
     * lft..rgt range. Placeholders in order: size, area, edition, cup, day, matching the argument
     * order in getNumberofMatchSlots.
     */
    @Cached({Taints.openinghours, Taints.general, Taints.location})
    private static final Query getMaxMatchCount = new Query(SchedulingUtil.class, 2, "SELECT  sum(oo.maxGameCount)  " +
            "	FROM sched.openinghours AS oo," +
            "		rel_locationCapabilities AS lc," +
            "		locations AS area," +
            "		locations AS arena," +
            "		cm.rel_editionLocations AS el," +
            "		cm.editionDays AS day" +
            "	WHERE (lc.locationId = oo.arenaId OR  oo.arenaId = (SELECT parentId FROM locationParents WHERE id = lc.locationId )) AND" +
            "		oo.arenaId = arena.id AND " +
            "		lc.capabilityId = %d AND" +
            "		area.id = %d AND" +
            "		area.cupId = arena.cupId AND" +
            "		oo.editionDayId = day.id AND" +
            "		day.editionId = el.editionId AND" +
            "		el.locationId = arena.id AND" +
            "		arena.lft+1 BETWEEN area.lft AND area.rgt AND" +
            "		day.editionId = %d AND" +
            "		day.editionId = el.editionId AND" +
            "		area.cupId = %d AND " +
            "		oo.editionDayId  = %d");

    /**
     * Counts teams per category and lodging area for an edition and subcup. getNumberOfTeams
     * passes the area and category first, followed by the edition and subcup for the query's two
     * placeholders.
     */
    @Filter({"areaId=%d", "categoryId=%d"})
    private static final Query getTeamCount = new Query(SchedulingUtil.class, 3, "SELECT count(*), t.categoryId AS categoryId, lodging.getTeamLodgingArea(t.id) AS areaId " +
            "	FROM cm.entityView_teams AS t " +
            "		WHERE t.editionId = %d AND t.subcupId = %d " +
            "	GROUP BY t.categoryId, lodging.getTeamLodgingArea(t.id)");

    /**
     * Reads the stored distribution of teams per category and area. The stored-procedure writes
     * below pass a literal 0 first, followed by subcup, edition, category, area and, for the
     * update, the team count.
     */
    private static final Query getTeamsInArea = new Query(SchedulingUtil.class, 4, "SELECT categoryId, areaId, teams FROM sched.rel_teamsInArea WHERE subcupId = %d AND editionId = %d ");

    @Taint
    public static final Query setTeamsInAreaWithCategory = new Query(SchedulingUtil.class, 5, "SELECT sched.update_teamsInArea(0,%d,%d,%d,%d,%d)");
    @Taint
    public static final Query removeTeamsInAreaWithCategory = new Query(SchedulingUtil.class, 8, "SELECT sched.remove_teamsInArea(0,%d,%d,%d,%d)");

    
    /**
     * Same stored distribution as above, keyed by arena size instead of category.
     */
    private static final Query getTeamsWithSize = new Query(SchedulingUtil.class, 9, "SELECT sizeId, areaId, teams FROM sched.rel_teamsWithSize WHERE subcupId = %d AND editionId = %d ");

    @Taint
    public static final Query setTeamsWithSize = new Query(SchedulingUtil.class, 10, "SELECT sched.update_teamsWithSize(0,%d,%d,%d,%d,%d)");
    @Taint
    public static final Query removeTeamsWithSize = new Query(SchedulingUtil.class, 11, "SELECT sched.remove_teamsWithSize(0,%d,%d,%d,%d)");

    /**
     * Counts matches of the edition and subcup that already have a schedule entry. The
     * placeholders take the edition, then the subcup.
     */
    @Cached({Taints.schedule, Taints.general})
    public static final Query hasScheduledMatches = new Query(SchedulingUtil.class, 12, "SELECT count(*) FROM sched.scheduleEntities AS se, cm.matches AS m, cm.rounds AS r, cm.divisions AS d" +
            "	WHERE m.id = se.entityId AND m.roundId = r.id AND r.divisionId = d.id AND d.editionId = %d AND d.subcupId = %d");

    /**
     * Scheduled rounds or matches on one location whose start time lies in a window, in start
     * order. Each row also carries the stage rank, the rule template id, and matchCount: the
     * number of the round's matches that have no schedule entry of their own.
     */
    @Cached({Taints.schedule, Taints.general})
    public static final Query getScheduledEntities = new Query(SchedulingUtil.class, 13, "SELECT se.*, entities.*, s.rank AS stageRank, rt.id AS rtId, (SELECT COUNT(*) FROM cm.matches WHERE matches.id NOT IN (SELECT entityID FROM cm.scheduleentities WHERE entityId = matches.id) AND matches.roundId = r.id) AS matchCount  FROM cm.scheduleentities AS se,  cm.rounds AS r, cm.divisions AS d, cm.rel_editionCategories AS ec, cm.ruleTemplates AS rt, cm.stages AS s, entities"
            + "	LEFT OUTER JOIN cm.matches AS m ON m.id = entities.id " +
            " WHERE entities.id = se.entityId AND locationId = %d AND startTime BETWEEN %d AND %d" +
            "	AND (r.id = entities.id OR m.roundId = r.id)" +
            "	AND r.divisionId = d.id " +
            "	AND d.editionId = ec.editionId " +
            "	AND d.subcupId = ec.subcupId " +
            "	AND d.categoryId = ec.categoryId " +
            "	AND d.stageId = s.id " +
            "	AND ec.ruleTemplateId = rt.id" +
            "		ORDER BY startTime");

    @Taint({Taints.schedule, Taints.general})
    static private final Query schedule = new Query(SchedulingUtil.class, 14, "SELECT cm.insert_scheduleEntities(0,%d,%d,%d,%d)\n");//locationId entityId startTime duration

    public static List<Size> getArenaSizes(SubCup subcup, Edition edition) {
        return getSizes.getEntities(Size.class, subcup, edition);
    }

    /**
     * Keeps only cup areas that contain an arena for this edition. The loop walks a copy so that
     * removing from the list does not break the iteration.
     */
    public static List<Location> getArenaAreas(Edition edition) {
        List<Location> locations = LocationImpl.getLocationsByCupAndFeature.getEntities(Location.class, edition.getCup(), Capability.Feature.Area);
        for(Location l : new ArrayList<Location>(locations))
            if(!l.hasDescendantWithClass(ArenaImpl.class, edition))
                locations.remove(l);
        return locations;
    }

    /**
     * Same filtering as getArenaAreas, but keeps areas that contain lodging.
     */
    public static List<Location> getLodgingAreas(Edition edition) {
        List<Location> locations = LocationImpl.getLocationsByCupAndFeature.getEntities(Location.class, edition.getCup(), Capability.Feature.Area);
        for(Location l : new ArrayList<Location>(locations))
            if(!l.hasDescendantWithClass(LodgingImpl.class, edition))
                locations.remove(l);
        return locations;
    }

    public static List<Category> getCategoriesBySize(SubCup subcup, Edition edition, Size size) {
        return getCategoriesByEditionAndSize.getEntities(Category.class, size, subcup, edition);
    }

    /**
     * Groups categories under their arena size, keeping query order. Passing no genders means
     * every gender is accepted.
     */
    public static HashListMap<Size, Category> getCategorySizeMap(SubCup subcup, Edition edition, Category.Gender... genders) {
        HashListMap<Size, Category> map = new HashListMap<Size, Category>();
        List<Category.Gender> _genders = Arrays.asList(genders);
        if(_genders.isEmpty())
            _genders = Arrays.asList(Category.Gender.values());
        for(Size size : getArenaSizes(subcup, edition))
            for(Category category : getCategoriesBySize(subcup, edition, size))
                if(_genders.contains(category.getGender()))
                    map.add(size, category);
        return map;
    }

    public static int getNumberofMatchSlots(EditionDay day, Location area, Size size) {
        return  getMaxMatchCount.getIntValue(size, area, day.getEdition(), day.getEdition().getCup(), day);
    }

    /**
     * Slots are measured on the first play day only, so an edition without play days fails at
     * get(0). Every (area, size) pair gets an entry, including zero counts.
     */
    public static HashMatrix<Location, Size, Integer> getNumberOfMatchSlotsMap(SubCup subcup, Edition edition) {
        EditionDay day = edition.getPlayDays().get(0);
        HashMatrix<Location, Size, Integer> map = new HashMatrix<Location, Size, Integer>();
        for(Location area : getArenaAreas(edition))
            for(Size size : getArenaSizes(subcup, edition))
                map.put(area, size, getNumberofMatchSlots(day, area, size));
        return map;
    }

    /**
     * A null area is passed as 0 in place of an entity.
     */
    public static int getNumberOfTeams(SubCup subcup, Edition edition, Category category, Location area) {
        return getTeamCount.getIntValue(area == null ? 0 : area, category, edition, subcup);
    }

    /**
     * Turns match slots into team slots by truncating matches divided by matchesPerTeam, then
     * doubling. For example, 10 slots at 1.5 matches per team give 6.67, truncated to 6, so 12
     * teams. The result is always even.
     */
    public static HashMatrix<Location, Size, Integer> getNumberOfTeamSlotsMap(SubCup subcup, Edition edition, double matchesPerTeam) {
        HashMatrix<Location, Size, Integer> numberOfMatchSlots = SchedulingUtil.getNumberOfMatchSlotsMap(subcup, edition);
        HashMatrix<Location, Size, Integer> numberOfTeamSlots = new HashMatrix<Location, Size, Integer>();
        for(Tuple<Location, Size> key : numberOfMatchSlots.keySet()) {
            int matches = numberOfMatchSlots.get(key);
            int teams = ((int)(matches / matchesPerTeam)) * 2;
            numberOfTeamSlots.put(key, teams);
        }
        return numberOfTeamSlots;
    }

    /**
     * For each lot category, stores the team count of every lodging area and, under a null area
     * key, the count for area 0. That null entry is then trimmed as shown below.
     */
    public static HashMatrix<Location, Category, Integer> getNumberOfTeamsMap(SubCup subcup, Edition edition) {
        HashMatrix<Location, Category, Integer> matrix = new HashMatrix<Location, Category, Integer>();
        for(Category category : TournamentImpl.get(edition, subcup).getLotCategories()) {
            int sum = 0;
            for(Location area : getLodgingAreas(edition)) {
                int count = getNumberOfTeams(subcup, edition, category, area);
                sum += count;
                matrix.put(area, category, count);
            }
            int count = getNumberOfTeams(subcup, edition, category, null);
            sum += count;
            // Trims the null-area entry so that the category's total over all entries becomes a
            // multiple of 4. For example, areas with 5 and 6 teams plus 3 unassigned give a sum of
            // 14, 14 % 4 = 2, so the null entry is stored as 1 and the total becomes 12.
            count -= sum % 4;
            matrix.put(null, category, count);
        }
        return matrix;
    }

    /**
     * Each row resolves its category and area ids to entities before storing the team count under
     * (category, area).
     */
    public static HashMatrix<Category, Location, Integer> getTeamsInArea(SubCup subcup, Edition edition) {
        DataSet ds = getTeamsInArea.runQuery(subcup, edition);
        HashMatrix<Category, Location, Integer> matrix = new HashMatrix<Category, Location, Integer>();
        while(ds.next())
            matrix.put(CategoryImpl.SQL.getEntity(ds.getInt("categoryId")), 
                    LocationImpl.SQL.getEntity(ds.getInt("areaId")),
                    ds.getInt("teams"));
        return matrix;
    }

    
    public static void setTeamsInArea(SubCup subcup, Edition edition, Category category, Location area, int teams) {
        setTeamsInAreaWithCategory.runQuery(subcup, edition, category, area, teams);
    }

    public static void removeTeamsInArea(SubCup subcup, Edition edition, Category category, Location area) {
        removeTeamsInAreaWithCategory.runQuery(subcup, edition, category, area);
    }

    /**
     * Each row resolves its size and area ids to entities before storing the team count under
     * (size, area).
     */
    public static HashMatrix<Size, Location, Integer> getTeamsWithSize(SubCup subcup, Edition edition) {
        DataSet ds = getTeamsWithSize.runQuery(subcup, edition);
        HashMatrix<Size, Location, Integer> matrix = new HashMatrix<Size, Location, Integer>();
        while(ds.next())
            matrix.put(SizeImpl.SQL.getEntity(ds.getInt("sizeId")), 
                    LocationImpl.SQL.getEntity(ds.getInt("areaId")),
                    ds.getInt("teams"));
        return matrix;
    }

    public static void setTeamsWithSize(SubCup subcup, Edition edition, Size size, Location area, int teams) {
        setTeamsWithSize.runQuery(subcup, edition, size, area, teams);
    }

    public static void removeTeamsWithSize(SubCup subcup, Edition edition, Size size, Location area) {
        removeTeamsWithSize.runQuery(subcup, edition, size, area);
    }

    /**
     * True when at least one match of the edition and subcup has a schedule entry.
     */
    public static boolean hasScheduledMatches(Edition edition, SubCup subcup) {
        return hasScheduledMatches.getIntValue(edition, subcup) > 0;
    }

    /**
     * Walks every play day and each active arena of that day, moving scheduled entities so they
     * follow one another without overlap. A cursor holds the earliest free time and advances past
     * each entity plus one pause.
     */
    public static void reschedule(Edition edition, SubCup subcup, ProgressListener pl) {
        List<EditionDay> days = edition.getPlayDays();
        // Progress is nested: the outer task counts days and each day opens a sub-task counting
        // arenas. After each day, end closes the sub-task before work(1) advances the outer task.
        pl.begin(T.T("Lägger om matcher"), T.T("Lägger om matcher under turneringens olika dagar"), days.size());
        for(EditionDay day : edition.getPlayDays()) {
            List<Arena> arenas = ArenaImpl.getActiveArenasByDay(day);
            pl.begin(T.T("Dag X", day.getIndex()), "", arenas.size());
            for(Arena a : arenas) {
                // The cursor restarts at the beginning of the day for each arena.
                long startTime = day.getBeginningOfDay().getTimeInMillis();
                DataSet ds = getScheduledEntities.runQuery(a, day.getBeginningOfDay().getTimeInMillis(), day.getEndOfDay().getTimeInMillis());
                while(ds.next()) {
                    long _startTime = ds.getLong("startTime");
                    RuleTemplate rt = EntityFactory.get(ds.getInt("rtId"), RuleTemplateImpl.class);
                    long duration = 0;
                    // Expected duration in minutes, converted to milliseconds. A round spans
                    // matchCount matches with pauses only between them: 20-minute matches, a
                    // 5-minute pause and 4 matches give (20+5)*4-5 = 95 minutes, or 5,700,000 ms.
                    // A single match spans only its own length.
                    if(EntityFactory.fetchClass(ds.getInt("class")) == RoundImpl.class) {
                        duration = (rt.getMatchLengths().getForStage(ds.getInt("stageRank")) + rt.getPauseLength()) * ds.getInt("matchCount") - rt.getPauseLength();
                        duration *= 60 * 1000;
                    } else {
                        duration = rt.getMatchLengths().getForStage(ds.getInt("stageRank"));
                        duration *= 60 * 1000;
                    }

                    long _duration = ds.getInt("duration");

                    // An entity that starts at or after the cursor with the expected duration
                    // stays put; only rounds are rewritten in that case, with their current start
                    // and duration. Any other entity is moved to the later of its own start and
                    // the cursor, with the recomputed duration, so entities can move later but
                    // never earlier.
                    if (_startTime >= startTime && _duration == duration) {
                        if(EntityFactory.fetchClass(ds.getInt("class")) == RoundImpl.class) {
                            schedule.runQuery(a, ds.getInt("id"), _startTime, _duration);
                            System.err.println("Reschedule R "+_startTime+" : "+_duration+" : "+ds.getInt("id"));
                        }
                    } else {
                        System.err.println("Reschedule M "+startTime+" : "+duration+" : "+ds.getInt("id")+" FROM "+_startTime+" : "+_duration);
                        _startTime = Math.max(_startTime, startTime);
                        _duration = duration;
                        schedule.runQuery(a, ds.getInt("id"), _startTime, _duration);
                    }
                    // The next entity may start no earlier than the end of this one plus the rule
                    // template's pause, converted from minutes to milliseconds.
                    long _pause = rt.getPauseLength() * 60 * 1000;
                    startTime = _startTime + _duration + _pause;
                }
                pl.work(1);
            }
            pl.end(null);
            pl.work(1);
        }
        pl.end(null);
    }
}
