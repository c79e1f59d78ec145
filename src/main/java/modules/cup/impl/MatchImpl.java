/*
 * Loads one match row into a Match entity and supplies the static finders that fetch matches by
 * number, edition, day, arena, division or round rank. Most readers first ask MatchCache.me() for
 * a CachedMatch under this id and use its stored ids, classes and results. When the cache has no
 * entry, they walk Round, Division and Edition or run this class's Query objects instead. Setters
 * change the local field and persist the column through set or easySet; setFinished may also
 * refresh a playoff branch. getChangeCacheKey tells which cache keys a changed column touches.
 */
package modules.cup.impl;

import common.Util;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.Nameable;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.Arrays;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchNumber;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;

@EntityTable("cm.matches")
public class MatchImpl extends EntityImpl implements Match {
    private static final long serialVersionUID = 3824516124198348273L;

    /**
     * Primary loader keyed by match id; it reads from the entity view, so the constructor sees the
     * joined columns as well as the raw match fields.
     */
    public static final Query SQL = new Query(MatchImpl.class, 0,
            "SELECT * FROM cm.entityView_matches WHERE id=%d");

    @Filter(value = "matchId=%d")
    private final static Query query01_old = new Query(MatchImpl.class, 11111,
            "SELECT vct.* , vcma.matchId, vcma.status  "
                    + "FROM cm.view_teams AS vct, cash.matchActors AS vcma, cm.matches, cm.rounds AS r1, cm.rounds AS r2 "
                    + " WHERE vct.id = vcma.entityId "
                    + " AND vcma.matchId = cm.matches.id AND cm.matches.roundId = r1.id AND r1.divisionId = r2.divisionId AND r2.id = %d AND vcma.role='%s'\n");

    /**
     * Arguments fill the placeholders in order: edition, match id, then the actor role quoted as a
     * string, for example 'home' or 'away'. It differs from query01 only in reading
     * cm.entityView_teams instead of cm.view_teams.
     */
    private final static Query query01first = new Query(MatchImpl.class, 6,
            "SELECT vct.* , vcma.matchId, vcma.status "
                    + " FROM cm.entityView_teams AS vct, cash.matchActors AS vcma WHERE vct.id = vcma.entityId "
                    + "\tAND vct.editionId = %d AND vcma.matchId = %d "
                    + " AND vcma.role='%s'\n");

    private final static Query query01 = new Query(MatchImpl.class, 1,
            "SELECT vct.* , vcma.matchId, vcma.status "
                    + " FROM cm.view_teams AS vct, cash.matchActors AS vcma WHERE vct.id = vcma.entityId "
                    + "\tAND vct.editionId = %d AND vcma.matchId = %d "
                    + " AND vcma.role='%s'\n");

    /**
     * Finds a match that stands in as the actor of another match, so an actor can be a match
     * rather than a team. getTeam passes the match id before the edition and role, to go with the
     * matchId filter annotation.
     */
    @Filter("matchId=%d")
    private final static Query query02 = new Query(MatchImpl.class, 2,
            "SELECT matches.*, vcma.matchId, vcma.status \n"
                    + "FROM   cm.entityView_matches AS matches,        cash.matchActors AS vcma, cm.rounds AS r, cm.divisions AS d"
                    + " WHERE matches.id = vcma.entityId AND"
                    + "\tmatches.roundId = r.id AND r.divisionId = d.id AND d.editionId = %d    "
                    + "AND vcma.role='%s' \n");

    /**
     * Selects hidden entity ids among the matches of one round, aliased as matchId to go with the
     * filter annotation.
     */
    @Filter("matchId=%d")
    private final static Query isHidden = new Query(MatchImpl.class, 4,
            "SELECT entityId AS matchId \n"
                    + "\tFROM  cash.hidden  AS h, \n"
                    + "\t\tcm.matches AS m1 \n"
                    + "\t WHERE entityId = m1.id AND\n"
                    + "\t\tm1.roundId =  %d");

    /**
     * Gives the ranking rank for the matches of one round whose relation status equals the quoted
     * value; getName runs it once with "win" and once with "loss".
     */
    @Filter(value = "matchId=%d")
    public final static Query getRanking = new Query(MatchImpl.class, 5,
            "SELECT rank, id AS matchId FROM cm.rel_editionRanking, cm.matches \n"
                    + "\tWHERE matchId = id \n"
                    + "\t\tAND roundId = %d \n"
                    + "\t\tAND status = '%s'\n");

    @Cached({Taints.schedule, Taints.general})
    private static final Query getNr = new Query(MatchImpl.class, 7, "SELECT matchnumber FROM cm.matchNumbers WHERE matchId = %d");

    /**
     * The join with sched.scheduleEntities keeps only matches that have a schedule entry, ordered
     * by their start time.
     */
    @Cached({Taints.schedule, Taints.general})
    public static final Query byDivision = new Query(MatchImpl.class, 9,
            "SELECT matches.* "
                    + "\tFROM cm.entityView_matches AS matches, cm.rounds, sched.scheduleEntities "
                    + "\tWHERE roundId = rounds.id "
                    + "\t\tAND rounds.divisionId = %d "
                    + "\tAND scheduleEntities.entityId = matches.id "
                    + "\tORDER BY startTime");

    /**
     * Same as byDivision, but only matches whose id also appears in cash.hidden.
     */
    @Cached({Taints.schedule, Taints.general})
    public static final Query byDivisionHidden = new Query(MatchImpl.class, 10,
            "SELECT matches.* FROM cm.entityView_matches AS matches, cm.rounds, sched.scheduleEntities "
                    + "\tWHERE roundId = rounds.id "
                    + "\tAND rounds.divisionId = %d "
                    + "\tAND scheduleEntities.entityId = matches.id "
                    + "\tAND matches.id IN (SELECT entityId FROM cash.hidden WHERE entityId = matches.id)"
                    + "\tORDER BY startTime");

    @Cached(Taints.general)
    public static final Query byEdition = new Query(MatchImpl.class, 34876,
            "SELECT matches.* FROM cm.entityView_matches AS matches, cm.rounds, cm.divisions AS d"
                    + "\tWHERE roundId = rounds.id "
                    + "\tAND rounds.divisionId = d.id "
                    + " AND d.editionId = %d AND d.subcupId = %d ");

    /**
     * startTime holds epoch milliseconds, so it is divided by 1000 for to_timestamp, which takes
     * seconds. Its year, month and day are then matched against the edition day. The rule template
     * reached through the edition category must have an arena size equal to the second argument.
     */
    @Cached({Taints.schedule, Taints.general})
    public static final Query byDayAndSize = new Query(MatchImpl.class, 1230,
            "SELECT matches.* "
                    + "\tFROM cm.entityView_matches AS matches, "
                    + "\t\t cm.rounds, "
                    + "\t\t sched.scheduleEntities, "
                    + "\t\t cm.divisions AS d, "
                    + "\t\t cm.editionDays AS day, "
                    + "\t\t cm.ruleTemplates AS rt,"
                    + "\t\t cm.rel_editionCategories AS ec"
                    + "\tWHERE roundId = rounds.id "
                    + "\tAND rounds.divisionId = d.id"
                    + "\tAND d.editionId = day.editionId "
                    + "\tAND EXTRACT(YEAR FROM to_timestamp(scheduleEntities.startTime/1000))::integer = day.year"
                    + "\tAND EXTRACT(MONTH FROM to_timestamp(scheduleEntities.startTime/1000))::integer = day.month"
                    + "\tAND EXTRACT(DAY FROM to_timestamp(scheduleEntities.startTime/1000))::integer = day.day"
                    + "\tAND day.id = %d"
                    + "\tAND scheduleEntities.entityId = matches.id "
                    + "\tAND ec.categoryId = d.categoryId "
                    + "\tAND ec.editionId = d.editionId"
                    + "\tAND ec.subcupId = d.subcupId"
                    + "\tAND ec.ruleTemplateId = rt.id "
                    + "\tAND rt.arenaSize::integer = %d");

    /**
     * Uses the same calendar-day match as byDayAndSize, then keeps only matches scheduled at the
     * given location, in start-time order.
     */
    @Cached({Taints.schedule, Taints.general})
    public static final Query byDayAndArena = new Query(MatchImpl.class, 12319100,
            "SELECT matches.* "
                    + "\tFROM cm.entityView_matches AS matches, "
                    + "\t\t cm.rounds,"
                    + "\t\t cm.divisions AS d,"
                    + "\t\t sched.scheduleEntities, "
                    + "\t\t cm.editionDays AS day "
                    + "\tWHERE roundId = rounds.id "
                    + "\tAND rounds.divisionId = d.id"
                    + "\tAND d.editionId = day.editionId "
                    + "\tAND EXTRACT(YEAR FROM to_timestamp(scheduleEntities.startTime/1000))::integer = day.year"
                    + "\tAND EXTRACT(MONTH FROM to_timestamp(scheduleEntities.startTime/1000))::integer = day.month"
                    + "\tAND EXTRACT(DAY FROM to_timestamp(scheduleEntities.startTime/1000))::integer = day.day"
                    + "\tAND day.id = %d"
                    + "\tAND scheduleEntities.entityId = matches.id "
                    + "\tAND scheduleEntities.locationId = %d"
                    + "\tORDER BY scheduleEntities.startTime");

    @Cached({Taints.schedule})
    public static final Query getScheduling = new Query(MatchImpl.class, 11,
            "SELECT * FROM sched.scheduleEntities WHERE entityId = %d");

    public static final Query getMatchNumber = new Query(MatchImpl.class, 12,
            "SELECT * FROM cm.matchNumbers WHERE matchId = %d");

    /**
     * Calls the database function that recomputes the playoff branch for one match; setFinished
     * runs it when a playoff match first becomes finished.
     */
    @Taint
    private static final Query refreshPlayoff = new Query(MatchImpl.class, 8,
            "SELECT cash.refresh_playoffBranch(%d)");

    /**
     * A match counts as finished only when its finished column equals 1.
     */
    private final static Query getFinishedMatches = new Query(MatchImpl.class, 1398, "SELECT m.* FROM cm.entityView_matches AS m,"
            + "\t\t\t\t cm.rounds AS r,"
            + "\t\t\t\t cm.divisions AS d"
            + "\t WHERE m.roundId = r.id AND r.divisionId = d.id"
            + "\t\t AND d.editionId = %d AND d.subcupId = %d"
            + "\t\t AND finished = 1");

    /**
     * Both sides have their spaces removed before the comparison, so a stored number "A 12"
     * matches the input "A12". Results come back ordered by match number.
     */
    private static Query getMatches = new Query(MatchImpl.class, 1399,
            "SELECT m.*, nr.matchNumber AS nr FROM cm.entityView_matches AS m,\n"
                    + "\t\t\t\tcm.rounds AS r,\n"
                    + "\t\t\t\tcm.divisions AS d,\n"
                    + "\t\t\t\tcm.matchNumbers AS nr\n"
                    + "\t\tWHERE m.roundId = r.id AND\n"
                    + "\t\t\t\tr.divisionId = d.id AND\n"
                    + "\t\t\t\td.editionId = %d AND\n"
                    + "\t\t\t\td.subcupId = %d AND\n"
                    + "\t\t\t\tm.id = nr.matchId AND"
                    + "\t\t\t\treplace(nr.matchNumber, ' ','') = replace('%s', ' ','')"
                    + "\t\tORDER BY nr.matchNumber ASC\n");

    /**
     * Arguments fill the placeholders in SQL order: edition id, subcup id, category, stage,
     * conference size, round rank.
     */
    @Cached(Taints.general)
    public static final Query byRoundRankConference = new Query(MatchImpl.class, 998877,
            "SELECT matches.* FROM cm.entityView_matches AS matches, cm.rounds, cm.entityView_conferences AS d"
                    + "\tWHERE roundId = rounds.id "
                    + "\tAND rounds.divisionId = d.id "
                    + " AND d.editionId = %d AND d.subcupId = %d AND d.categoryId = %d AND d.stageId = %d AND d.size = %d AND rounds.rank = %d");

    @Cached(Taints.general)
    public static final Query byRoundRankPlayoff = new Query(MatchImpl.class, 9988771,
            "SELECT matches.* FROM cm.entityView_matches AS matches, cm.rounds, cm.entityView_playoffs AS d"
                    + "\tWHERE roundId = rounds.id "
                    + "\tAND rounds.divisionId = d.id "
                    + " AND d.editionId = %d AND d.subcupId = %d AND d.categoryId = %d AND d.stageId = %d AND rounds.rank = %d");

    /**
     * Returns one row: the total match count in an edition and subcup, and how many of those
     * matches have a schedule entry.
     */
    @Cached({Taints.schedule, Taints.general})
    private static final Query query_countMatches =
            new Query(MatchImpl.class, 9988772,
                    "SELECT count(*) AS count, sum(CASE WHEN m.id IN (SELECT entityId FROM sched.scheduleEntities WHERE entityId = m.id) THEN 1 ELSE 0 END) AS scheduled"
                            + "\tFROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d"
                            + "\tWHERE m.roundId = r.id AND"
                            + "\t\tr.divisionId = d.id AND"
                            + "\t\td.editionId = %d AND"
                            + "\t\td.subcupId = %d");

    @Cached({Taints.schedule, Taints.general})
    private static final Query query_countMatchesInEdition =
            new Query(MatchImpl.class, 9988773,
                    "SELECT count(*) AS count, sum(CASE WHEN m.id IN (SELECT entityId FROM sched.scheduleEntities WHERE entityId = m.id) THEN 1 ELSE 0 END) AS scheduled"
                            + "\tFROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d"
                            + "\tWHERE m.roundId = r.id AND"
                            + "\t\tr.divisionId = d.id AND"
                            + "\t\td.editionId = %d");

    public static Match getMatchByNr(Edition edition, SubCup subcup, String matchnr) {
        // The number is put between quotes in the SQL, so its single quotes are doubled first.
        return (Match) getMatches.getEntity(edition, subcup, escapeLiteral(matchnr));
    }

    public static List<Match> getMatchesByNr(Edition edition, SubCup subcup, String matchnr) {
        return getMatches.getEntities(Match.class, edition, subcup, escapeLiteral(matchnr));
    }

    /**
     * Doubles each single quote so the value stays inside its SQL string literal; for example A'1
     * becomes A''1. Null passes through as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static List<Match> getFinishedMatches(Edition edition, SubCup subCup) {
        return getFinishedMatches.getEntities(Match.class, edition, subCup);
    }

    public static List<Match> byDayAndSize(EditionDay day, Size size) {
        return byDayAndSize.getEntities(Match.class, day, size);
    }

    public static List<Match> byDayAndArena(EditionDay day, Arena arena) {
        return byDayAndArena.getEntities(Match.class, day, arena);
    }

    public static List<Match> byEdition(Edition edition, SubCup subcup) {
        return byEdition.getEntities(Match.class, edition, subcup);
    }

    /**
     * A positive size selects the conference query, which also filters on the division size. Zero
     * or a negative size selects the playoff query, which takes no size.
     */
    public static List<Match> byRoundRank(Category category, Stage stage, int editionId, int subcupId, int roundRank, int size) {
        if (size > 0) {
            return byRoundRankConference.getEntities(Match.class, editionId, subcupId, category, stage, size, roundRank);
        } else {
            return byRoundRankPlayoff.getEntities(Match.class, editionId, subcupId, category, stage, roundRank);
        }
    }

    public static MatchCache.MatchCount countMatches(int editionId, int subCupId) {
        DataSet ds = query_countMatches.runQuery(editionId, subCupId);
        // An aggregate without GROUP BY yields exactly one row; the cursor must be moved onto it
        // before MatchCount reads its columns.
        ds.next();
        return new MatchCache.MatchCount(ds);
    }

    public static MatchCache.MatchCount countMatches(int editionId) {
        DataSet ds = query_countMatchesInEdition.runQuery(editionId);
        ds.next();
        return new MatchCache.MatchCount(ds);
    }

    /**
     * Three gates are checked in order: the edition status tag for this subcup, then the day's own
     * flag, then the category-level check. A null day skips the middle gate.
     */
    public static boolean isMatchSchedulePublished(Edition edition, SubCup subCup, EditionDay day, Category category, Stage stage) {
        if (!edition.hasStatusTag(subCup, Edition.EditionStatusTags.Scheduling_published)) {
            return false;
        }
        if (day != null && !day.isSchedulePublished()) {
            return false;
        }
        return LocalCategoryImpl.isSchedulePublished(category, edition, subCup, stage);
    }

    /**
     * Same gates as the overload above, but the category and stage are passed as ids, and edition
     * and subcup are reduced to their ids for the category check.
     */
    public static boolean isMatchSchedulePublished(Edition edition, SubCup subCup, EditionDay day, int categoryId, int stageId) {
        if (!edition.hasStatusTag(subCup, Edition.EditionStatusTags.Scheduling_published)) {
            return false;
        }
        if (day != null && !day.isSchedulePublished()) {
            return false;
        }
        return LocalCategoryImpl.isSchedulePublished(categoryId, edition.getId(), subCup.getId(), stageId);
    }

    /**
     * The division chain and the round name are reached through this id; setRound keeps it in step
     * with the database column.
     */
    private int roundId;
    private int roundRank;
    private boolean finished;
    /**
     * Stays false when the source row has no hidden column. It is used only to add the hidden part
     * in getName, while isHidden reads the cache instead.
     */
    private boolean hidden;
    private boolean walkover;
    private boolean penalties;
    private boolean confirmedByPhone;
    private boolean confirmedByReport;
    private boolean speakerAnnounced;
    private boolean speakerAnnouncedResult;
    /**
     * Id of the uploaded match report file; getMatchReport resolves it through WebFileImpl.
     */
    private int matchReportFileId;

    public MatchImpl(DataSet rs) {
        super(rs);
        roundId = rs.getInt("roundId");
        roundRank = rs.getInt("roundRank");
        finished = rs.isTrue("finished");
        // Not every query that builds matches returns a hidden column, so it is read only when
        // present.
        if (rs.hasColumn("hidden")) {
            hidden = rs.isTrue("hidden");
        }
        walkover = rs.isTrue("walkover");
        penalties = rs.isTrue("penalties");
        confirmedByPhone = rs.isTrue("confirmedByPhone");
        confirmedByReport = rs.isTrue("confirmedByReport");
        speakerAnnounced = rs.isTrue("speakerAnnounced");
        speakerAnnouncedResult = rs.isTrue("speakerAnnouncedResult");
        matchReportFileId = rs.getInt("matchReportFileId");
    }

    @Override
    public Round getRound() {
        return RoundImpl.byId(roundId);
    }

    @Override
    public void setRound(Round round) {
        // The local field is updated before the database write, so getRound reflects the new round
        // at once.
        roundId = round.getId();
        set("cm.matches", "roundId", roundId);
    }

    @Override
    public int getRoundRank() {
        return roundRank;
    }

    @Override
    public void setRoundRank(int rank) {
        roundRank = rank;
        set("cm.matches", "roundRank", roundRank);
    }

    @Override
    public Edition getEdition() {
        // A cache hit answers with the stored edition id and avoids loading the round and division
        // chain.
        CachedMatch cm = MatchCache.me().getMatch(id);
        if (cm != null) {
            return (Edition) EditionImpl.SQL.getEntity(cm.getEditionId());
        }
        return getRound().getDivision().getEdition();
    }

    @Override
    public SubCup getSubcup() {
        CachedMatch cm = MatchCache.me().getMatch(id);
        if (cm != null) {
            return (SubCup) SubCupImpl.SQL.getEntity(cm.getSubCupId());
        }
        return getRound().getDivision().getSubCup();
    }

    @Override
    public RuleTemplate getRuleTemplate() {
        // The cached entry holds the rule template directly; otherwise it comes from the local
        // category of the match's division.
        CachedMatch cm = MatchCache.me().getMatch(id);
        if (cm != null) {
            return cm.getRuleTemplate();
        }
        return getRound().getDivision().getLocalCategory().getRuleTemplate();
    }

    /**
     * Builds a composite name whose fixed parts are type, id, roundRank and the optional hidden
     * and finished flags. Every other part is a holder that does its own lookup in get(), using
     * the cache when it has an entry and the round chain or queries when it does not.
     */
    @Override
    public Name getName() {
        CompositeName name = new CompositeName();
        name.add("type", "match");
        name.add("id", id);

        name.add("category", new NameHolder() {
            @Override
            public Name get() {
                CachedMatch cm = MatchCache.me().getMatch(id);
                if (cm != null) {
                    // The cached category id is loaded as a global Category, while the fallback
                    // uses the division's local category name.
                    Category c = (Category) CategoryImpl.SQL.getEntity(cm.getCategoryId());
                    return c.getName();
                }
                return getRound().getDivision().getLocalCategory().getName();
            }
        });

        name.add("division", new NameHolder() {
            @Override
            public Name get() {
                CachedMatch cm = MatchCache.me().getMatch(id);
                if (cm != null) {
                    Division d = DivisionImpl.byId(cm.getDivisionId());
                    return d.getName();
                }
                return getRound().getDivision().getName();
            }
        });

        name.add("stage", new NameHolder() {
            @Override
            public Name get() {
                CachedMatch cm = MatchCache.me().getMatch(id);
                if (cm != null) {
                    Stage s = (Stage) StageImpl.SQL.getEntity(cm.getStageId());
                    return s.getName();
                }
                return getRound().getDivision().getStage().getName();
            }
        });
        name.add("nr", new NameValueHolder() {
            @Override
            public String get() {
                // Goes through getMatchNumber, so the cached number is preferred over the
                // matchNumbers query.
                return getMatchNumber().toString();
            }
        });
        if (hidden) {
            name.add("hidden", "yes");
        }

        // Only a finished match gets this part; an unfinished one has no finished key at all.
        if (isFinished()) {
            name.add("finished", true);
        }

        name.add("date", new NameValueHolder() {
            @Override
            public String get() {
                CachedMatch cm = MatchCache.me().getMatch(id);
                // Without a cache entry the schedule is read through MatchTimeWrapper; an
                // unscheduled match yields an empty string rather than a time.
                if (cm == null) {
                    MatchTimeWrapper mtw = new MatchTimeWrapper(MatchImpl.this);
                    if (!mtw.isScheduled()) {
                        return "";
                    }
                    // The date is written as epoch milliseconds in string form, the same unit as
                    // the cached start time.
                    return "" + mtw.getDate().getTimeInMillis();
                }
                return "" + cm.getStartTime();
            }
        });
        name.add("dayIndex", new NameValueHolder() {
            @Override
            public String get() {
                CachedMatch cm = MatchCache.me().getMatch(id);
                if (cm == null) {
                    MatchTimeWrapper mtw = new MatchTimeWrapper(MatchImpl.this);
                    if (!mtw.isScheduled()) {
                        return "";
                    }
                    // The day index comes from the edition day that contains the start date; if
                    // the edition has no such day the value is empty.
                    EditionDay day = getEdition().getEditionDay(mtw.getDate().getTime());
                    if (day != null) {
                        return "" + day.getIndex();
                    }
                    return "";
                }
                return "" + cm.getDayIndex();
            }
        });
        // The match id goes first, then the round id and the status, the same order getTeam uses
        // for the filtered query02.
        name.add("w", NameValueHolder.queryValue("rank", getRanking, id, roundId, "win"));
        name.add("l", NameValueHolder.queryValue("rank", getRanking, id, roundId, "loss"));
        name.add("roundRank", roundRank);
        name.add("round", new NameHolder() {
            @Override
            public Name get() {
                return getRound().getName();
            }
        });
        // The arena part is null when the match is unscheduled or when the cached arena id loads
        // no Location.
        name.add("arena", new NameHolder() {
            @Override
            public Name get() {
                CachedMatch cm = MatchCache.me().getMatch(id);
                if (cm == null) {
                    MatchTimeWrapper mtw = new MatchTimeWrapper(MatchImpl.this);
                    if (!mtw.isScheduled()) {
                        return null;
                    }
                    return mtw.getLocation().getName();
                }
                // The cached arena id is loaded through the arena loader and cast to Location for
                // its name.
                Location loc = (Location) ArenaImpl.SQL.getEntity(cm.getArenaId());
                if (loc != null) {
                    return loc.getName();
                }
                return null;
            }
        });

        // Without a cache entry the team is looked up fresh through getTeam. With one, the team
        // name is built from the cached id, category and entity class.
        name.add("home", new NameHolder() {
            @Override
            public Name get() {
                CachedMatch cm = MatchCache.me().getMatch(id);
                if (cm == null) {
                    return new Nameable(getTeam("home")).getName();
                }
                CompositeName homeName = new CompositeName(NameHolder.team(cm.getHomeId(), cm.getCategoryId(),
                        EntityFactory.fetchClass(cm.getHomeClass())));

                // The cached home status is added as status.<value> only when the team name has
                // neither status.win nor status.loss already. For example, a cached status of
                // "loss" adds status.loss=yes.
                if (Util.coalesce(homeName.get("status.win"), homeName.get("status.loss")) == null) {
                    homeName.add("status." + cm.getHomeStatus(), "yes");
                }

                // Goals and result state are appended as strings, even when the cache holds
                // numbers.
                homeName.add("goals", "" + cm.getHomeResult());
                homeName.add("state", "" + cm.getHomeResultState());

                return homeName;
            }
        });

        name.add("away", new NameHolder() {
            @Override
            public Name get() {
                CachedMatch cm = MatchCache.me().getMatch(id);
                if (cm == null) {
                    return new Nameable(getTeam("away")).getName();
                }
                CompositeName awayName = new CompositeName(NameHolder.team(cm.getAwayId(), cm.getCategoryId(),
                        EntityFactory.fetchClass(cm.getAwayClass())));

                // Same rule as for home: the cached away status is used only when the team name
                // carries no win or loss status of its own.
                if (Util.coalesce(awayName.get("status.win"), awayName.get("status.loss")) == null) {
                    awayName.add("status." + cm.getAwayStatus(), "yes");
                }

                awayName.add("goals", "" + cm.getAwayResult());
                awayName.add("state", "" + cm.getAwayResultState());

                return awayName;
            }
        });

        return name;
    }

    @Override
    public MatchNumber getSafeMatchNumber() {
        // Always runs the matchNumbers query and never reads MatchCache, so it works for matches
        // that have no cache entry.
        return new MatchNumber(getNr.getValue(this));
    }

    @Override
    public MatchNumber getMatchNumber() {
        CachedMatch cm = MatchCache.me().getMatch(id);
        if (cm != null) {
            return cm.getMatchNr();
        }
        return getSafeMatchNumber();
    }

    @Override
    public Entity getHomeTeam() {
        CachedMatch cm = MatchCache.me().getMatch(id);
        if (cm != null) {
            // The cached class id is turned back into a class so EntityFactory can build the right
            // entity kind, which may be something other than a team.
            return EntityFactory.get(cm.getHomeId(), EntityFactory.fetchClass(cm.getHomeClass()));
        }
        return getSafeHomeTeam();
    }

    @Override
    public Entity getSafeHomeTeam() {
        return getTeam("home");
    }

    /**
     * actor is the role string stored in cash.matchActors, such as "home" or "away". Returns null
     * when the round cannot be loaded or when none of the three lookups finds the actor.
     */
    public Entity getTeam(String actor) {
        Round r = getRound();
        if (r == null) {
            return null;
        }
        // The edition restricts the team views to teams registered in the same edition as this
        // match.
        Edition e = getRound().getDivision().getEdition();

        // The actor is looked up in both team views first, then as another match
        Entity t = query01first.getEntity(e, id, actor);
        if (t != null) {
            return t;
        }
        t = query01.getEntity(e, id, actor);
        if (t != null) {
            return t;
        }
        // When no team row fits, the role may be filled by another match. The first data row is
        // built into whatever entity type EntityFactory makes of it.
        DataSet ds = query02.runQuery(id, e, actor);
        if (ds.next()) {
            return EntityFactory.create(ds);
        }

        return null;
    }

    @Override
    public Entity getAwayTeam() {
        CachedMatch cm = MatchCache.me().getMatch(id);
        if (cm != null) {
            return EntityFactory.get(cm.getAwayId(), EntityFactory.fetchClass(cm.getAwayClass()));
        }
        return getSafeAwayTeam();
    }

    @Override
    public Entity getSafeAwayTeam() {
        return getTeam("away");
    }

    /**
     * A match counts as hidden when MatchCache holds no entry for its id; the hidden field is not
     * consulted here.
     */
    @Override
    public boolean isHidden() {
        return MatchCache.me().getMatch(id) == null;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void setFinished(boolean finished) {
        // Writing only on an actual change means repeated calls with the same value run no update
        // and no playoff refresh.
        if (this.finished != finished) {
            this.finished = finished;
            set("cm.matches", "finished", finished);
            // Only the change to finished in a playoff division refreshes the branch; clearing the
            // flag does not.
            if (finished && getRound().getDivision() instanceof Playoff) {
                refreshPlayoff.runQuery(this);
            }
        }
    }

    @Override
    public CachedMatch getCachedMatch() {
        return MatchCache.me().getMatch(id);
    }

    /**
     * Returns null when the match is not cached, when the cache records no winner, or when the
     * winning actor is not a Team. The last happens, for example, when the actor is a match
     * entity.
     */
    @Override
    public Team getWinner() {
        CachedMatch cm = getCachedMatch();
        if (cm == null) {
            return null;
        }
        Goal.Actor winner = cm.getWinner();
        if (winner == null) {
            return null;
        }

        if (winner == Goal.Actor.home) {
            Entity w = getHomeTeam();
            if (w instanceof Team) {
                return (Team) w;
            }
            return null;
        } else {
            Entity w = getAwayTeam();
            if (w instanceof Team) {
                return (Team) w;
            }
            return null;
        }
    }

    /**
     * Reads the rule template from the cache when present, otherwise from the division's local
     * category. A template without individual goals makes the match simple.
     */
    @Override
    public boolean isSimple() {
        CachedMatch cm = MatchCache.me().getMatch(id);
        RuleTemplate rt = null;
        if (cm != null) {
            rt = cm.getRuleTemplate();
        } else {
            rt = getRound().getDivision().getLocalCategory().getRuleTemplate();
        }
        if (!rt.getIndividualGoals()) {
            return true;
        }
        return false;
    }

    /**
     * Ready only when the match is cached and both actor classes are TeamImpl or LinkTeamImpl. An
     * uncached match is never ready, even if both teams are known.
     */
    @Override
    public boolean isReady() {
        CachedMatch cm = MatchCache.me().getMatch(id);
        if (cm != null) {
            boolean homeOk = (cm.getHomeClass() == EntityFactory.lookupClassId(TeamImpl.class)
                    || cm.getHomeClass() == EntityFactory.lookupClassId(LinkTeamImpl.class));
            boolean awayOk = (cm.getAwayClass() == EntityFactory.lookupClassId(TeamImpl.class)
                    || cm.getAwayClass() == EntityFactory.lookupClassId(LinkTeamImpl.class));
            return homeOk && awayOk;
        }
        return false;
    }

    @Override
    public LastEvent getLastEvent() {
        return LastEvent.getLastEvent(id);
    }

    /**
     * Mirrors getWinner: when the winner is away the home actor is returned, and for a home winner
     * the away actor. It returns null under the same conditions.
     */
    @Override
    public Team getLooser() {
        CachedMatch cm = getCachedMatch();
        if (cm == null) {
            return null;
        }
        Goal.Actor winner = cm.getWinner();
        if (winner == null) {
            return null;
        }

        if (winner == Goal.Actor.away) {
            Entity l = getHomeTeam();
            return l instanceof Team ? (Team) l : null;
        } else {
            Entity l = getAwayTeam();
            return l instanceof Team ? (Team) l : null;
        }
    }

    @Override
    public boolean isPenalties() {
        return penalties;
    }

    @Override
    public void setPenalties(boolean penalties) {
        easySet("penalties", penalties);
    }

    @Override
    public boolean isWalkover() {
        return walkover;
    }

    @Override
    public void setWalkover(boolean walkover) {
        easySet("walkover", walkover);
    }

    @Override
    public int getRoundId() {
        return roundId;
    }

    @Override
    public boolean isConfirmedByPhone() {
        return confirmedByPhone;
    }

    @Override
    public void setConfirmedByPhone(boolean confirmedByPhone) {
        this.confirmedByPhone = confirmedByPhone;
        set("cm.matches", "confirmedByPhone", confirmedByPhone);
    }

    @Override
    public boolean isConfirmedByReport() {
        return confirmedByReport;
    }

    @Override
    public void setConfirmedByReport(boolean confirmedByReport) {
        this.confirmedByReport = confirmedByReport;
        set("cm.matches", "confirmedByReport", confirmedByReport);
    }

    @Override
    public boolean isSpeakerAnnounced() {
        return speakerAnnounced;
    }

    @Override
    public void setSpeakerAnnounced(boolean speakerAnnounced) {
        easySet("speakerAnnounced", speakerAnnounced);
    }

    @Override
    public boolean isSpeakerAnnouncedResult() {
        return speakerAnnouncedResult;
    }

    @Override
    public void setSpeakerAnnouncedResult(boolean speakerAnnouncedResult) {
        easySet("speakerAnnouncedResult", speakerAnnouncedResult);
    }

    /**
     * Always returns the general key. A change that includes finished, walkover or penalties adds
     * a key for this match id as well. For example, ("roundRank") gives one key, while
     * ("roundRank", "walkover") gives two.
     */
    @Override
    public CacheKey[] getChangeCacheKey(String... column) {
        List<String> columns = Arrays.asList(column);
        if (!columns.contains("finished")
                && !columns.contains("walkover")
                && !columns.contains("penalties")) {
            return new CacheKey[]{new CacheKey(Taints.general)};
        }
        return new CacheKey[]{
                new CacheKey(Taints.general),
                new CacheKey(Taints.match_id, this.id)
        };
    }

    @Override
    public WebFile getMatchReport() {
        // Resolves the stored file id through WebFileImpl each time it is called; no file object
        // is kept on the match.
        return WebFileImpl.getById(matchReportFileId);
    }

    @Override
    public void setMatchReport(WebFile file) {
        // The WebFile itself is handed to easySet under the matchReportFileId column.
        easySet("matchReportFileId", file);
    }

}
