/*
 * Looks up matches in the cash.matches table, joined with team, club, arena and division tables,
 * and keeps every match it reads in a map keyed by match id. Most public methods run one static
 * query, passing their arguments in the order of the SQL placeholders, and hand the rows to
 * readMatches. readMatches builds one CachedMatch per row and records it through observeMatch, so
 * a later getMatch for the same id is answered from memory. getMatch also remembers ids that
 * returned no row. The constructor registers a listener with the cache manager: a reset empties
 * both maps, and single keys are passed to the subclass's handleCacheKey.
 */
package modules.cup.wrap;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.Tuple;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Cached;
import common.cache.NoCache;
import common.cache.Taints;
import common.context.Context;
import common.sort.WeightUtil;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.EditionDay;
import modules.cup.iface.NameClub;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.LastEvent;
import modules.cup.impl.PlayoffImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.results.iface.BaseEvent;
import modules.schedule.iface.Arena;

/**
 * Cache for matches
 */
public abstract class MatchCache {

    // Singleton
    private static MatchCache instance;

    /**
     * The instance is fetched from the current Context on the first call and reused by every later
     * call, so the concrete subclass is whatever the Context supplies.
     */
    public static MatchCache me() {
        if (instance == null)
            instance = Context.getContext().getMatchCache();
        return instance;
    }

    public enum MatchColumns {
        matchNr, time, arena, hometeam, awayteam, result, division, round;
    }

    // properties
    protected Map<Integer, CachedMatch> idMatches = Collections.synchronizedMap(new HashMap<>());
    /**
     * Remembers ids for which getMatch found no row, so repeated lookups of a missing id skip the
     * query. clear and clearCache remove entries again, and all access in this class happens
     * inside synchronized methods.
     */
    protected Set<Integer> nullMatches = new HashSet<>();

    /**
     * This single-row lookup by id backs getMatch, whose own maps act as the cache for it.
     */
    @NoCache
    private static final Query getMatch = new Query(MatchCache.class, 0, "SELECT * FROM cash.matches WHERE matchId = %d");

    @Cached(Taints.match)
    private final static Query getTeamMatches = new Query(MatchCache.class, 2,
            "SELECT * FROM cash.matches WHERE homeId = %d OR awayId = %d ORDER BY startTime");

    @Cached(Taints.match)
    private final static Query getLatestFinishedMatches = new Query(MatchCache.class, 3,
            "SELECT * FROM cash.matches WHERE editionId = %d AND finished = 1 AND starttime IS NOT NULL "
            + "ORDER BY startTime DESC,matchNr ASC LIMIT %d");

    /**
     * Takes matches flagged live and not finished for one edition and subcup, newest start first;
     * matchNr breaks ties between equal start times.
     */
    @Cached(Taints.match)
    private final static Query getLiveMatches = new Query(MatchCache.class, 4,
            "SELECT * FROM cash.matches WHERE live = 1 AND finished = 0 AND editionId = %d AND subCupId = %d "
            + "ORDER BY startTime DESC,matchNr ASC ");
    /**
     * DISTINCT ON (arenaId), with the ORDER BY led by arenaId and then ascending start time, keeps
     * one row per arena: the earliest-starting live, unfinished match there. The location id is
     * the first placeholder and the edition id the second.
     */
    @Cached(Taints.match)
    private final static Query getLiveMatchesInLocation = new Query(MatchCache.class, 47123123,
            "SELECT DISTINCT ON (arenaId) matches.* FROM cash.matches "
                    + "	WHERE locationId = %d"
                    + "	AND live = 1 AND finished = 0 AND editionId = %d"
                    + "  ORDER BY arenaId, startTime ASC, matchNr ASC");

    /**
     * Gives one row per arena in the location: its earliest unfinished match that starts after the
     * database's current time. EXTRACT(EPOCH FROM NOW())*1000 turns now into milliseconds, so
     * startTime is compared as epoch milliseconds.
     */
    @Cached(Taints.match)
    private final static Query getComingFutureMatchesInLocation = new Query(MatchCache.class, 417231293,
            "SELECT DISTINCT ON (arenaId) matches.* FROM cash.matches"
                    + "	WHERE  locationId = %d"
                    + "	AND editionId = %d AND finished = 0 AND startTime > (EXTRACT(EPOCH FROM NOW())*1000) ORDER BY arenaId, startTime ASC,matchNr ASC");

    @Cached(Taints.match)
    private final static Query getLatestFinishedMatchesSubCup = new Query(MatchCache.class, 59999,
            "SELECT * FROM cash.matches WHERE editionId = %d AND subCupId = %d AND finished = 1 AND starttime IS NOT NULL ORDER BY startTime DESC,matchNr ASC LIMIT %d");

    /**
     * The inner query takes the newest `limit` finished matches in the given arenas, and the outer
     * query puts them back in ascending start order. The result therefore runs oldest to newest
     * among the most recent ones.
     */
    @Cached(Taints.match)
    private final static Query getArenaLatestMatches = new Query(MatchCache.class, 6,
            "SELECT * FROM (SELECT * "
            + "	FROM cash.matches "
            + "	WHERE editionId = %d "
            + "	AND subCupId = %d "
            + "	AND arenaId IN (%s) "
            + "	AND finished = 1 "
            + "	ORDER BY startTime DESC "
            + "	LIMIT %d) AS arenaMatches ORDER BY startTime ASC");

    /**
     * Unlike the latest-matches query, this one has no inner reorder. The first `limit` unfinished
     * matches in the arenas come back in ascending start order.
     */
    @Cached(Taints.match)
    private final static Query getArenaComingMatches = new Query(MatchCache.class, 7,
            "SELECT * "
            + "	FROM cash.matches "
            + "	WHERE editionId = %d "
            + "	AND subCupId = %d "
            + "	AND arenaId IN (%s) "
            + "	AND finished = 0 "
            + "	ORDER BY startTime ASC "
            + "	LIMIT %d");

    /**
     * Counts the matches in which any team of the club ended with the given result state. The
     * state is checked on the home side when the club's team is home and on the away side when it
     * is away, so the state value fills two placeholders.
     */
    @Cached(Taints.match)
    private final static Query query_getClubStatistics = new Query(MatchCache.class, 9,
            "SELECT count(*) FROM cash.matches, cm.teams "
            + "	WHERE editionId = %d "
            + "	AND subCupId = %d"
            + "	AND teams.clubId = %d"
            + "	AND ( (teams.id = homeId AND homeResultState = '%s') OR (teams.id = awayId AND awayResultState = '%s') )");

    /**
     * Gives one row per match and club team pairing, with the arena columns plus the team id. The
     * same arena can therefore appear several times.
     */
    @Cached(Taints.match)
    private final static Query query_getClubArenas = new Query(MatchCache.class, 10,
            "SELECT arenas.*, teams.id AS teamId FROM sched.entityView_arenas AS arenas, cash.matches, cm.teams "
            + "			WHERE arenas.id = matches.arenaId "
            + "				AND editionId = %d "
            + "				AND subCupId = %d "
            + "				AND (teams.id = homeId OR teams.id = awayId)"
            + "				AND teams.clubId = %d");

    @Cached(Taints.match)
    private final static Query query_getClubMatchCount = new Query(MatchCache.class, 11,
            "SELECT count(*) FROM cash.matches, cm.teams "
            + "	WHERE editionId = %d "
            + "	AND subCupId = %d"
            + "	AND teams.clubId = %d"
            + "	AND ( (teams.id = homeId) OR (teams.id = awayId) )");

    @Cached(Taints.match)
    private final static Query query_getClubMatches = new Query(MatchCache.class, 119837,
            "SELECT matches.* FROM cash.matches, cm.teams "
            + "	WHERE editionId = %d "
            + "	AND subCupId = %d"
            + "	AND teams.clubId = %d"
            + "	AND ( (teams.id = homeId) OR (teams.id = awayId) ) ORDER BY startTime ASC");

    /**
     * The team id and the result state each fill two placeholders, one pair for the home side and
     * one for the away side.
     */
    @Cached(Taints.match)
    private final static Query query_getTeamStatistics = new Query(MatchCache.class, 12,
            "SELECT count(*) FROM cash.matches "
            + "	WHERE editionId = %d "
            + "	AND subCupId = %d"
            + "	AND ( (%d = homeId AND homeResultState = '%s') OR (%d = awayId AND awayResultState = '%s') )");

    /**
     * The subquery gathers the distinct arena ids of the team's matches in the edition and subcup.
     * The arenas themselves then come from the arena view.
     */
    @Cached(Taints.match)
    private final static Query query_getTeamArenas = new Query(MatchCache.class, 13,
            "SELECT * FROM sched.entityView_arenas "
            + "	WHERE id IN "
            + "		(SELECT DISTINCT arenaId "
            + "			FROM cash.matches "
            + "			WHERE editionId = %d "
            + "				AND subCupId = %d "
            + "				AND (%d = homeId OR %d = awayId))");

    @Cached(Taints.match)
    private final static Query query_getTeamMatchCount = new Query(MatchCache.class, 14, "SELECT count(*) FROM cash.matches WHERE %d IN (homeId,awayId)");

    @Cached(Taints.match)
    private final static Query query_getTeamMatches = new Query(MatchCache.class, 15,
            "SELECT * FROM cash.matches "
            + "	WHERE %d IN(homeId, awayId) "
            + "	ORDER BY startTime ASC");

    @Cached(Taints.match)
    private final static Query query_getTeamDivisions = new Query(MatchCache.class, 16,
            "SELECT DISTINCT div.* FROM cm.view_divisions AS div, cash.matches "
            + "	WHERE (%d = homeId OR %d = awayId) "
            + "	AND divisionId = div.id");

    /**
     * Aggregates over the team's finished matches only. won and lost check the result state of the
     * side the team played on. tied only reads homeResultState. goalsWon takes the team's own
     * score and goalsLost the opponent's. Example: the team is home in a finished 3-1 win and away
     * in a finished 0-2 loss, where the home side scored 2. That gives won 1, lost 0 (the away
     * loss counts as a home win, and the team was not home), goalsWon 3+0=3, goalsLost 1+2=3. The
     * team id fills all seven placeholders.
     */
    @Cached(Taints.match)
    private final static Query query_getTeamMatchStats = new Query(MatchCache.class, 1235435,
            "SELECT \n"
            + "COUNT(*) AS matchCount, \n"
            + "SUM( CASE WHEN homeResultState = 'win' THEN \n"
            + "	CASE WHEN homeid = %d AND finished=1 THEN 1 ELSE 0  END \n"
            + "WHEN awayResultState = 'win' THEN \n"
            + "	CASE WHEN awayid = %d AND finished=1 THEN 1 ELSE 0  END \n"
            + "END )  AS won, \n"
            + " \n"
            + "SUM( CASE WHEN homeResultState = 'loss' THEN \n"
            + "	CASE WHEN homeid = %d AND finished=1 THEN 1 ELSE 0  END \n"
            + "WHEN awayResultState = 'loss' THEN \n"
            + "	CASE WHEN awayid = %d AND finished=1 THEN 1 ELSE 0  END \n"
            + "END )  AS lost, \n"
            + "  \n"
            + "SUM( CASE WHEN homeResultState = 'tie' AND finished=1 THEN 1 ELSE 0 END ) AS tied, \n"
            + "SUM( CASE WHEN homeid = %d THEN homeResult ELSE awayResult END )  AS goalsWon, \n"
            + "SUM( CASE WHEN awayid = %d THEN homeResult ELSE awayResult END )  AS goalsLost \n"
            + "  \n"
            + "FROM cash.matches \n"
            + "WHERE %d IN (homeid,awayid) \n"
            + "	AND finished=1");
    /**
     * Matches either in the arena itself or in any arena whose parent in locationParents is the
     * given id, so passing a location id collects all of its arenas for that calendar day.
     */
    @Cached(Taints.match)
    private final static Query query_getArenaDayMatches = new Query(MatchCache.class, 18,
            "SELECT * FROM cash.matches WHERE (arenaId = %d OR %d = (SELECT parentId FROM locationParents WHERE id = arenaId)) "
            + "			AND year=%d AND month=%d AND day=%d ORDER BY startTime, arenaId");

    @Cached(Taints.match)
    private final static Query query_getArenaMatches = new Query(MatchCache.class, 24,
            "SELECT * FROM cash.matches WHERE arenaId = %d AND editionId = %d ORDER BY startTime");

    /**
     * This query joins through the referee relation table. It is tagged with the referee taint as
     * well as the match taint.
     */
    @Cached({Taints.referee, Taints.match})
    private final static Query query_getRefereeMatches = new Query(MatchCache.class, 19,
            "SELECT matches.* FROM cash.matches, cm.rel_refereeMatches AS rel "
            + "	WHERE rel.refereeId = %d "
            + "	AND rel.matchId = matches.matchId "
            + "	AND matches.editionId = %d "
            + "	AND matches.subCupId = %d ORDER BY startTime, arenaId");

    @Cached(Taints.match)
    private final static Query query_getNameClubMatches = new Query(MatchCache.class, 20,
            "SELECT * FROM cash.matches, cm.teams, club.registrationClubs AS regClubs, club.rel_nameClubs AS rel "
            + "	WHERE (teams.id = homeId OR teams.id = awayId) "
            + "	AND teams.clubId = regClubs.id"
            + "	AND regClubs.id = rel.registrationClubId"
            + "	AND rel.nameClubId = %d"
            + "	ORDER BY startTime ASC"
            + "	LIMIT %d");

    @Cached(Taints.match)
    private final static Query query_getCategoryMatches = new Query(MatchCache.class, 21,
            "SELECT * FROM cash.matches WHERE categoryId = %d AND editionId = %d AND subCupId = %d ORDER BY startTime,arenaId");

    /**
     * Picks the division of the team's most recent match by start time. The LIMIT makes at most
     * one division come back.
     */
    @Cached(Taints.match)
    private final static Query query_getLatestTeamDivision = new Query(MatchCache.class, 22,
            "SELECT div.* FROM cm.view_divisions AS div, cash.matches "
            + "	WHERE %d IN (homeId,awayId) "
            + "	AND divisionId = div.id"
            + "	ORDER BY startTime DESC"
            + "	LIMIT 1");

    /**
     * The second placeholder switches the finished filter. With 1 the condition 0=1 is false, so
     * finished = 1 is required. With 0 the condition 0=0 is true and any match qualifies.
     */
    @Cached(Taints.match)
    private final static Query query_getLatestMatchForTeam = new Query(MatchCache.class, 23,
            "SELECT * FROM cash.matches "
            + "	WHERE %d IN (homeId,awayId)"
            + "	AND (finished = 1 OR 0=%d) ORDER BY startTime DESC LIMIT 1");

    /**
     * For every team of every registration club linked to the name club, only that team's most
     * recent match counts. Those matches are grouped by stage, and each stage row carries its
     * count.
     */
    @Cached(Taints.match)
    private final static Query query_getStageCount = new Query(MatchCache.class, 25, "SELECT s.*, count.count FROM"
            + "	(SELECT matches.stageId AS stageId, count(*) AS count"
            + "		FROM cash.matches, cm.entityView_teams AS t, club.registrationClubs AS rc, club.rel_nameClubs AS rel"
            + "		WHERE t.clubId = rc.id AND rc.id = rel.registrationClubId AND rel.nameClubId = %d AND"
            + "			matches.matchId = (SELECT matchId FROM cash.matches WHERE t.id IN (homeId, awayId) ORDER BY startTime DESC LIMIT 1)  "
            + "		GROUP BY matches.stageId ) AS count,"
            + "	cm.entityView_stages AS s"
            + "	WHERE s.id = count.stageId ");

    /**
     * Links each match's ranking status to the actor who held that role, which yields a team id,
     * its edition rank and the stage of the match. The Filter annotation carries the teamId
     * condition.
     */
    @Filter("teamId=%d")
    @Cached(Taints.match)
    private final static Query query_getTeamPlacement = new Query(MatchCache.class, 27, "SELECT ma.entityId AS teamId, er.rank AS er_rank, stages.* FROM cm.entityView_stages AS stages, "
            + "		cm.rel_editionRanking AS er, "
            + "		cash.matchResults AS mr,"
            + "		cash.matchActors AS ma,"
            + "		cash.matches AS m"
            + "	WHERE er.matchId = mr.matchId AND mr.status = er.status AND ma.matchId = mr.matchId AND"
            + "	ma.role = mr.role AND ma.matchId = m.matchId AND m.stageId = stages.id AND m.editionId = %d");

    /**
     * Lists each division once that had a match of the category on the given date, ordered by
     * division rank.
     */
    @Cached(Taints.match)
    private final static Query query_getCategoryDayDivisions = new Query(MatchCache.class, 28,
            "SELECT DISTINCT d.* FROM cash.matches AS m, cm.view_divisions AS d "
            + "		WHERE m.categoryId = %d "
            + "			AND m.divisionId = d.id "
            + "			AND m.editionId = %d "
            + "			AND m.subcupId = %d"
            + "			AND m.year=%d "
            + "			AND m.month=%d "
            + "			AND m.day=%d "
            + "		ORDER BY d.rank");

    /**
     * Returns every match of an edition. It is protected so subclasses can use it, and it is
     * tagged with the schedule, general and results taints besides match.
     */
    @Cached({Taints.match, Taints.schedule, Taints.general, Taints.results})
    protected final static Query getEditionMatches = new Query(MatchCache.class, 2899,
            "SELECT * FROM cash.matches AS m"
            + "		WHERE m.editionId = %d");

    /**
     * Counts matches in the division where the given value matches the class of the home or away
     * side.
     */
    @Cached(Taints.match)
    private final static Query query_nrOfPlayoffRealTeams = new Query(MatchCache.class, 29,
            "SELECT count(*) FROM cash.matches WHERE divisionId = %d AND %d IN (homeClass, awayClass)");

    /**
     * Counts the conference's teams, taken from the real teams of the pseudo division, that have
     * no finished match in any division picked by the class filter in the same category, edition
     * and subcup. The conference id fills both placeholders.
     */
    @Cached(Taints.match)
    private final static Query query_nrOfTeamsInDivisionThatHasNotPlayedInPlayoff = new Query(MatchCache.class, 30,
            "SELECT count(*) \n"
            + "	FROM cm.divisions, cm.rel_conferenceteams \n"
            + "	WHERE divisions.id = rel_conferenceteams.conferenceId \n"
            + "	AND rel_conferenceteams.conferenceId = %d \n"
            + "	AND rel_conferenceteams.teamid IN (select teamid FROM cash.realteams, cm.pseudoteams WHERE pseudoteams.id = realteams.entityid AND pseudodivisionid = %d) \n"
            + "	AND (SELECT count(*)  \n"
            + "		FROM cash.matches, (SELECT * FROM cm.view_divisions WHERE class = 14) AS playoffs \n"
            + "		WHERE divisionid = playoffs.id  \n"
            + "		AND playoffs.categoryid = divisions.categoryid \n"
            + "		AND playoffs.editionid = divisions.editionid \n"
            + "		AND playoffs.subcupid = divisions.subcupid \n"
            + "		AND matches.finished = 1  \n"
            + "		AND rel_conferenceteams.teamid IN (matches.homeid, matches.awayid)) = 0");

    /**
     * Joins each match to the teams of clubs registered for the nation in the given edition and
     * subcup. The limit placeholder comes last.
     */
    @Cached(Taints.match)
    private final static Query query_getNationMatches = new Query(MatchCache.class, 1283123,
            "SELECT * FROM cash.matches, cm.teams, club.registrationClubs AS regClubs "
            + "	WHERE (teams.id = homeId OR teams.id = awayId) "
            + "	AND teams.clubId = regClubs.id"
            + "	AND regClubs.nationId = %d"
            + "	AND regClubs.editionId = %d "
            + "	AND regClubs.subCupId = %d"
            + "	ORDER BY startTime ASC"
            + "	LIMIT %d");

    @Cached(Taints.match)
    private final static Query query_getNationMatchesCount = new Query(MatchCache.class, 182312312,
            "SELECT count(*) FROM cash.matches, cm.teams, club.registrationClubs AS regClubs "
            + "	WHERE (teams.id = homeId OR teams.id = awayId) "
            + "	AND teams.clubId = regClubs.id"
            + "	AND regClubs.nationId = %d"
            + "	AND regClubs.editionId = %d "
            + "	AND regClubs.subCupId = %d");
    
    @Cached(Taints.match)
    private final static Query getFinishedMatches = new Query(MatchCache.class, 18212, 
    		"SELECT * FROM cash.matches WHERE finished = 1 AND editionId = %d AND subcupId = %d ");
    
    /**
     * The inner query takes the next `limit` unfinished matches by ascending start. The outer
     * query reverses them, so the soonest match comes last in the result.
     */
    @Cached(Taints.match)
    private final static Query query_getComingMatches = new Query(MatchCache.class, 18213,
            "SELECT * FROM "
            + "	(SELECT * FROM cash.matches WHERE editionId = %d AND finished = 0 ORDER BY startTime ASC, matchNr ASC LIMIT %d) AS x "
            + "ORDER BY startTime DESC");

    @Cached(Taints.match)
    private final static Query query_getComingMatchesSubCup = new Query(MatchCache.class, 1821993,
            "SELECT * FROM "
            + "	(SELECT * FROM cash.matches WHERE editionId = %d AND subCupId = %d AND finished = 0 ORDER BY startTime ASC, matchNr ASC LIMIT %d) AS x "
            + "ORDER BY startTime DESC");

    @Cached(Taints.match)
    private final static Query query_getDayMatches = new Query(MatchCache.class, 18214,
            "SELECT * FROM cash.matches WHERE editionId = %d AND dayIndex=%d ORDER BY startTime, arenaId");
    
    @Cached(Taints.match)
    private final static Query query_getDayMatchesWithGender = new Query(MatchCache.class, 1821499,
            "SELECT * FROM cash.matches, cm.categories WHERE matches.categoryId = categories.id AND editionId = %d AND dayIndex=%d AND categories.gender = '%s' ORDER BY startTime, arenaId");


    @Cached(Taints.match)
    private final static Query query_getUnfinishedInArena = new Query(MatchCache.class, 18215,
            "SELECT * FROM cash.matches WHERE arenaid = %d AND finished=0  ORDER BY starttime ASC LIMIT %d ");

    /**
     * Get coming matches from now
     */
    @Cached(Taints.match)
    private final static Query query_getFutureComingMatches = new Query(MatchCache.class, 18217,
            "SELECT * FROM cash.matches WHERE editionId = %d AND finished = 0 AND startTime > (EXTRACT(EPOCH FROM NOW())*1000) ORDER BY startTime ASC, matchNr ASC LIMIT %d");

    @NoCache
    protected final static Query query_getStageMatches = new Query(MatchCache.class, 283299,
            "SELECT * FROM cash.matches AS m"
            + "		WHERE m.stageId = %d AND m.editionId = %d AND m.subcupId = %d AND m.categoryId = %d");

    /**
     * Lists matches in the arena that start strictly after the given time, earliest first.
     */
    @Cached(Taints.match)
    private final static Query query_getNextArenaMatch = new Query(MatchCache.class, 283300,
            "SELECT * FROM cash.matches "
            + " WHERE arenaId = %d "
            + " AND startTime > %d "
            + " ORDER BY startTime");

    /**
     * count(matchid) counts all matches, while count(arenaid) skips rows with no arena, which
     * gives the number of scheduled matches. finished and live are summed as 0/1 flags.
     */
    @Cached(Taints.match)
    private final static Query query_count = new Query(MatchCache.class, 283301,
            "SELECT count(matchid) AS count, count(arenaid) AS scheduled, sum(finished) AS finished, sum(live) AS live "
            + "FROM cash.matches WHERE editionid = %d AND subcupid = %d");

    @Cached(Taints.match)
    private final static Query query_count_2 = new Query(MatchCache.class, 28399301,
            "SELECT count(matchid) AS count, count(arenaid) AS scheduled, sum(finished) AS finished, sum(live) AS live "
            + "FROM cash.matches WHERE editionid = %d");

    /**
     * Rows with a startTime of zero or less are excluded, so unset times don't pull the minimum
     * down.
     */
    @Cached(Taints.match)
    private final static Query query_minMaxStartTime = new Query(MatchCache.class, 283302,
            "SELECT min(startTime) AS min, max(startTime) AS max FROM cash.matches WHERE editionid = %d AND subcupid = %d AND startTime > 0");

    @Cached(Taints.match)
    private final static Query query_all = new Query(MatchCache.class, 283303,
            "SELECT * FROM cash.matches WHERE editionid = %d AND subcupid = %d ORDER BY startTime");

    /**
     * Registers a listener at match priority. A full reset clears both maps through clearCache,
     * and each single cache key is passed to the subclass's handleCacheKey.
     */
    public MatchCache() {
        CacheManager.me().register(new CacheManagerListener() {

            @Override
            public void handle(CacheKey key) {
                handleCacheKey(key);
            }

            @Override
            public void reset() {
                clearCache();
            }
        }, CacheManager.CacheListenerPriorities.match);
    }

    protected abstract void handleCacheKey(CacheKey key);

    /**
     * Serves the id map first. A recorded miss returns null without a query. Otherwise the query
     * runs, and readMatches stores the found row in idMatches, so the next call hits the map. An
     * empty result records the id in nullMatches, and only clear or clearCache let it be queried
     * again.
     */
    public synchronized CachedMatch getMatch(int id) {
        CachedMatch m = idMatches.get(id);
        if (m == null) {
            if (nullMatches.contains(id)) {
                return null;
            }
            List<CachedMatch> matches = readMatches(getMatch.runQuery(id));
            if (matches.size() > 0) {
                return matches.get(0);
            } else {
                nullMatches.add(id);
                return null;
            }
        } else {
            return m;
        }
    }

    public List<CachedMatch> getAllMatches(int editionId, int subCupId) {
        return readMatches(query_all.runQuery(editionId, subCupId));
    }

    public List<CachedMatch> getLatestResults(int editionId, int limit) {
        return readMatches(getLatestFinishedMatches.runQuery(editionId, limit));
    }

    public List<CachedMatch> getComingMatches(int editionId, int limit) {
        return readMatches(query_getComingMatches.runQuery(editionId, limit));
    }

    public List<CachedMatch> getComingMatches(int editionId, int subCupId, int limit) {
        return readMatches(query_getComingMatchesSubCup.runQuery(editionId, subCupId, limit));
    }

    public List<CachedMatch> getFutureComingMatches(int editionId, int limit) {
        return readMatches(query_getFutureComingMatches.runQuery(editionId, limit));
    }

    public List<CachedMatch> getLatestResults(int editionId, int subCupId, int limit) {
        return readMatches(getLatestFinishedMatchesSubCup.runQuery(editionId, subCupId, limit));
    }

    public List<CachedMatch> getLiveMatches(int editionId, int subCupId) {
        return readMatches(getLiveMatches.runQuery(editionId, subCupId));
    }
    public List<CachedMatch> getLiveMatchesInLocation(int editionId, int locationId){
    	// The location id goes first because it is the first placeholder in the SQL. This is the
    	// reverse of the method's parameter order.
    	return readMatches(getLiveMatchesInLocation.runQuery(locationId, editionId));
    }
    public List<CachedMatch> getComingFutureMatchesInLocation(int editionId, int locationId) {
        return readMatches(getComingFutureMatchesInLocation.runQuery(locationId, editionId));
    	
    }

    /**
     * Holds the four aggregates of one match-count row: all matches, those with an arena, finished
     * and live.
     */
    public static class MatchCount {

        public final int count, scheduled, finished, live;

        /**
         * Reads from the row the DataSet currently points at, so the caller must have advanced it
         * with next() first.
         */
        public MatchCount(DataSet ds) {
            count = ds.getInt("count");
            scheduled = ds.getInt("scheduled");
            finished = ds.getInt("finished");
            live = ds.getInt("live");
        }

        public int getCount() {
            return count;
        }

        public int getScheduled() {
            return scheduled;
        }

        public int getFinished() {
            return finished;
        }

        public int getLive() {
            return live;
        }
    }

    public MatchCount countMatches(int editionId, int subCupId) {
        // The aggregate query returns exactly one row, so next() is called once before the
        // constructor reads it.
        DataSet ds = query_count.runQuery(editionId, subCupId);
        ds.next();
        return new MatchCount(ds);
    }

    public MatchCount countMatches(int editionId) {
        DataSet ds = query_count_2.runQuery(editionId);
        ds.next();
        return new MatchCount(ds);
    }

    public static class MinMaxStartTime {

        public final long min, max;

        /**
         * Reads from the current row, so callers must have advanced the DataSet with next() first.
         */
        public MinMaxStartTime(DataSet ds) {
            min = ds.getLong("min");
            max = ds.getLong("max");
        }
    }

    public MinMaxStartTime getMinMaxStarttime(int editionId, int subCupId) {
        DataSet ds = query_minMaxStartTime.runQuery(editionId, subCupId);
        ds.next();
        return new MinMaxStartTime(ds);
    }

    /**
     * Collects the final of every playoff in each lot category of the tournament. A final is kept
     * only when it exists, is ready, and its rankings start at 1. Null rankings exclude the
     * playoff.
     */
    public List<CachedMatch> getReadyFinals(int editionId, int subcupId) {
        List<CachedMatch> finals = new ArrayList<>();
        for (Category cat : TournamentImpl.get(editionId, subcupId).getLotCategories()) {
            List<Playoff> playoffs = PlayoffImpl.getCategoryPlayoffs.getEntities(Playoff.class, cat, editionId, subcupId);
            for (Playoff playoff : playoffs) {
                Tuple<Integer, Integer> rankings = playoff.getRankings();
                boolean isTrueFinal = rankings != null && rankings.getFirst() == 1;
                if (playoff.getFinal() != null && playoff.getFinal().isReady() && isTrueFinal) {
                    finals.add(getMatch(playoff.getFinal().getId()));
                }
            }
        }
        // Sorts by day index descending, because match2 is subtracted from match1. Finals on days
        // 3 and 1 come out as day 3 first.
        Collections.sort(finals, new Comparator<CachedMatch>() {

            public int compare(CachedMatch match1, CachedMatch match2) {
                return match2.getDayIndex() - match1.getDayIndex();
            }
        });
        return finals;
    }

    /**
     * Appends the coming matches after the recent finished ones, both in ascending start order, so
     * the list reads chronologically. The limit applies to each half separately, so up to twice
     * the limit can come back.
     */
    public List<CachedMatch> getCurrentArenaMatches(int editionId, int subCupId, int limit, Integer... arenaIds) {
        List<CachedMatch> latest = readMatches(getArenaLatestMatches.runQuery(editionId, subCupId, Arrays.asList(arenaIds), limit));
        List<CachedMatch> coming = readMatches(getArenaComingMatches.runQuery(editionId, subCupId, Arrays.asList(arenaIds), limit));
        latest.addAll(coming);
        return latest;
    }

    public List<CachedMatch> getArenaDayMatches(int arenaId, int year, int month, int day) {
        // The arena id fills both the direct arena test and the parent-location test.
        return readMatches(query_getArenaDayMatches.runQuery(arenaId, arenaId, year, month, day));
    }

    /**
     * Returns the first match in the same arena that starts after this match's start time, or null
     * when none follows.
     */
    public CachedMatch getNextArenaMatch(CachedMatch cm) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(cm.getStartTime());
        DataSet ds = query_getNextArenaMatch.runQuery(cm.getArenaId(), cm.getStartTime());
        List<CachedMatch> matches = readMatches(ds);
        if (matches.size() > 0) {
            return matches.get(0);
        } else {
            return null;
        }
    }

    public List<CachedMatch> getArenaMatches(int arenaId, int editionId) {
        return readMatches(query_getArenaMatches.runQuery(arenaId, editionId));
    }

    public List<CachedMatch> getMatchesOn(EditionDay day) {
        // The SQL already orders by start time and arena. WeightUtil.sortMatches then reorders the
        // list in place before it is returned.
        List<CachedMatch> matches = readMatches(query_getDayMatches.runQuery(day.getEdition(), day.getIndex()));
        WeightUtil.sortMatches(matches);
        return matches;
    }
    
    public List<CachedMatch> getMatchesOnWithGender(EditionDay day, String gender){
    	// The gender goes into a quoted '%s' placeholder, so it is escaped first.
    	return readMatches(query_getDayMatchesWithGender.runQuery(day.getEdition(), day.getIndex(), sqlLiteral(gender)));
    }

    /**
     * Doubles every single quote so the value stays inside the SQL string literal: O'x becomes
     * O''x. A null value stays null.
     */
    private static String sqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Sorts in place by ascending start time. Long.compare avoids the overflow that subtracting
     * two longs and casting could cause.
     */
    public void sortCachedMatchesByStartTime(List<CachedMatch> matches) {
        Collections.sort(matches, new Comparator<CachedMatch>() {

            public int compare(CachedMatch o1, CachedMatch o2) {
                return Long.compare(o1.getStartTime(), o2.getStartTime());
            }
        });
    }

    public List<CachedMatch> getNameClubMatches(int nameClubId, int limit) {
        return readMatches(query_getNameClubMatches.runQuery(nameClubId, limit));
    }

    public int getClubStatistics(int editionId, int subCupId, int regClubId, String state) {
        String stateLiteral = sqlLiteral(state);
        // The escaped state fills both the home-side and the away-side result-state placeholders.
        return query_getClubStatistics.getIntValue(editionId, subCupId, regClubId, stateLiteral, stateLiteral);
    }

    /**
     * Builds one tuple per row, pairing the arena created from the row with the club team that
     * played there. Rows are not merged, so the same arena and team pair can repeat.
     */
    public List<Tuple<Arena, Integer>> getClubArenas(int editionId, int subCupId, int regClubId) {
        DataSet ds = query_getClubArenas.runQuery(editionId, subCupId, regClubId);
        List<Tuple<Arena, Integer>> arenaTeams = new ArrayList<>();
        while (ds.next()) {
            Arena arena = EntityFactory.create(ds);
            int teamId = ds.getInt("teamId");
            arenaTeams.add(Tuple.create(arena, teamId));
        }
        return arenaTeams;
    }

    public int getClubMatchCount(int editionId, int subCupId, int regClubId) {
        return query_getClubMatchCount.getIntValue(editionId, subCupId, regClubId);
    }

    public List<CachedMatch> getClubMatches(int editionId, int subCupId, int regClubId) {
        return readMatches(query_getClubMatches.runQuery(editionId, subCupId, regClubId));
    }

    public int getNationMatchCount(int nationid, int editionid, int subcupid) {
        return query_getNationMatchesCount.getIntValue(nationid, editionid, subcupid);
    }

    public List<CachedMatch> getNationMatches(int nationid, int limit, int editionid, int subcupid) {
        // The nation, edition and subcup come before the limit because that is the placeholder
        // order in the SQL, unlike the method's parameter order.
        DataSet ds = query_getNationMatches.runQuery(nationid, editionid, subcupid, limit);
        return readMatches(ds);
    }

    public int getTeamStatistics(int editionId, int subCupId, int teamId, String state) {
        String stateLiteral = sqlLiteral(state);
        return query_getTeamStatistics.getIntValue(editionId, subCupId, teamId, stateLiteral, teamId, stateLiteral);
    }

    /**
     * Fills the map only when a row comes back, so callers get an empty map when there is none.
     * The keys are won, lost, tied, goalsWon, goalsLost and count.
     */
    public Map<String, Integer> getTeamMatchStatistics(int teamId) {
        DataSet ds = query_getTeamMatchStats.runQuery(teamId, teamId, teamId, teamId, teamId, teamId, teamId);
        Map<String, Integer> stats = new HashMap<>();
        if (ds.next()) {
            stats.put("won", ds.getInt("won"));
            stats.put("lost", ds.getInt("lost"));
            stats.put("tied", ds.getInt("tied"));
            stats.put("goalsWon", ds.getInt("goalsWon"));
            stats.put("goalsLost", ds.getInt("goalsLost"));
            stats.put("count", ds.getInt("matchCount"));
        }
        return stats;
    }

    /**
     * Maps each stage to how many of the club's teams had their latest match in it.
     */
    public Map<Stage, Integer> getClubStageStatistics(NameClub gc) {
        Map<Stage, Integer> map = new HashMap<>();
        DataSet ds = query_getStageCount.runQuery(gc);
        while (ds.next()) {
            map.put((Stage) ds.getEntity(), ds.getInt("count"));
        }
        return map;
    }

    /**
     * Collecting into a set drops repeated arenas returned by the entity query.
     */
    public Set<Arena> getTeamArenas(int editionId, int subCupId, int teamId) {
        Set<Arena> arenas = new HashSet<>();
        arenas.addAll(query_getTeamArenas.getEntities(Arena.class, editionId, subCupId, teamId, teamId));
        return arenas;
    }

    public int getTeamMatchCount(int teamId) {
        return query_getTeamMatchCount.getIntValue(teamId);
    }

    public List<CachedMatch> getTeamMatches(int teamId) {
        return readMatches(query_getTeamMatches.runQuery(teamId));
    }

    public List<Division> getTeamDivisions(int teamId) {
        return query_getTeamDivisions.getEntities(Division.class, teamId, teamId);
    }

    public List<CachedMatch> getRefereeMatches(int refereeId, int editionId, int subCupId) {
        return readMatches(query_getRefereeMatches.runQuery(refereeId, editionId, subCupId));
    }

    /**
     * Runs the same referee query as getRefereeMatches, but keeps only matches whose edition day
     * has its referees published. The edition is loaded once and captured by the predicate.
     */
    public List<CachedMatch> getPublishedRefereeMatches(int refereeId, int editionId, int subCupId) {
        final Edition e = EntityFactory.get(editionId, EditionImpl.class);
        return Util.filter(readMatches(query_getRefereeMatches.runQuery(refereeId, editionId, subCupId)), new Predicate<CachedMatch>() {
            public boolean apply(CachedMatch input) {
                return e.getEditionDay(input.getDayIndex()).isRefereesPublished();
            }
        });
    }

    public List<CachedMatch> getCategoryMatches(int categoryId, int editionId, int subCupId) {
        return readMatches(query_getCategoryMatches.runQuery(categoryId, editionId, subCupId));
    }

    public Division getLatestTeamDivision(int teamId) {
        return query_getLatestTeamDivision.getEntity(teamId);
    }

    public CachedMatch getLatestTeamMatch(int teamId, boolean requireFinished) {
        // Passing 1 forces the finished filter. Passing 0 makes the SQL condition true for any
        // match, so the latest scheduled match may be unfinished.
        List<CachedMatch> matches = readMatches(query_getLatestMatchForTeam.runQuery(teamId, requireFinished ? 1 : 0));
        if (matches.isEmpty()) {
            return null;
        } else {
            return matches.get(0);
        }
    }

    /**
     * Replaces any earlier entry for the same id, so the map holds the object most recently read
     * for that match.
     */
    public synchronized void observeMatch(CachedMatch m) {
        idMatches.put(m.getMatchId(), m);
    }

    public synchronized void clearCache() {
        idMatches.clear();
        nullMatches.clear();
    }

    /**
     * Drops both the stored match and any recorded miss, so the next getMatch for this id queries
     * the database again.
     */
    public synchronized void clear(int id) {
        idMatches.remove(id);
        nullMatches.remove(id);
    }

    /**
     * Every row becomes a new CachedMatch that is also stored in idMatches. This is how list
     * queries fill the id cache that getMatch reads. The method is synchronized with getMatch, so
     * rows are not interleaved with a concurrent single lookup.
     */
    public synchronized List<CachedMatch> readMatches(DataSet ds) {
        List<CachedMatch> matches = new ArrayList<>();
        while (ds.next()) {
            CachedMatch m = new CachedMatch(ds);
            observeMatch(m);
            matches.add(m);
        }
        return matches;
    }

    /**
     * The team-matches query is ordered by start time, so the first element is the team's earliest
     * match.
     */
    public CachedMatch getFirstMatchForTeam(Integer teamId) {
        List<CachedMatch> matches = readMatches(getTeamMatches.runQuery(teamId, teamId));
        return Util.first(matches);
    }

    /**
     * Starts from the team's matches in start order. When the division of the last match is a
     * Playoff, each appended match's id is fed back into the same query as both parameters, and
     * the rows returned are appended. This repeats until a round returns nothing. The appended
     * rows keep query order.
     */
    public List<CachedMatch> getMatchesWithTeam(Integer teamId) {
        List<CachedMatch> matches = readMatches(getTeamMatches.runQuery(teamId, teamId));
        // If the last match is in a playoff, then we need to find all eventual playoff matches
        if (!matches.isEmpty()) {
            CachedMatch lastMatch = matches.get(matches.size() - 1);
            Division currentDivision = DivisionImpl.byId(lastMatch.getDivisionId());
            if (currentDivision instanceof Playoff) {
                List<CachedMatch> nextMatches = readMatches(getTeamMatches.runQuery(lastMatch.getMatchId(), lastMatch.getMatchId()));
                while (!nextMatches.isEmpty()) {
                    CachedMatch nextMatch = nextMatches.remove(0);
                    matches.add(nextMatch);
                    nextMatches.addAll(readMatches(getTeamMatches.runQuery(nextMatch.getMatchId(), nextMatch.getMatchId())));
                }
            } else if (currentDivision instanceof Conference) {
            }
        }
        return matches;
    }

    /**
     * Only a last match in a Conference yields extra matches. Any other case returns an empty map.
     */
    public HashListMap<String, CachedMatch> getExtraMatchesWithTeam(Integer teamId, Language lang, boolean mobile) {
        List<CachedMatch> matches = readMatches(getTeamMatches.runQuery(teamId, teamId));
        if (!matches.isEmpty()) {
            CachedMatch lastMatch = matches.get(matches.size() - 1);
            Division d = DivisionImpl.byId(lastMatch.getDivisionId());
            if (d instanceof Conference) {
                return getExtraMatchesWithConference((Conference) d, lang, mobile);
            }
        }
        return new HashListMap<>();
    }

    /**
     * Asks the edition for its status tags for the subcup and stage and checks for the requested
     * tag.
     */
    private boolean hasStatusTag(Edition edition, SubCup subcup, Stage stage, EditionStatusTags tag) {
        List<EditionStatusTags> tags = edition.getEditionStatus(subcup, stage);
        return tags.contains(tag);
    }

    /**
     * Groups matches of later stages under localized titles. Pseudo teams are taken in ascending
     * stage rank, and a team without a stage counts as rank 80. Only teams whose stage has
     * published scheduling contribute. Matches already stored under a title are removed before the
     * team's list is added, so a match shared by two pseudo teams appears once per title.
     */
    public HashListMap<String, CachedMatch> getExtraMatchesWithConference(Conference conference, Language lang, boolean mobile) {
        List<PseudoTeam> pseudoTeams = PseudoTeamImpl.byConference(conference);
        Collections.sort(pseudoTeams, new Comparator<PseudoTeam>() {

            public int compare(PseudoTeam o1, PseudoTeam o2) {
                int rank1 = 80, rank2 = 80;
                if (o1.getStage() != null) {
                    rank1 = o1.getStage().getRank();
                }
                if (o2.getStage() != null) {
                    rank2 = o2.getStage().getRank();
                }
                return rank1 - rank2;
            }
        });
        List<PseudoStageTeam> pseudoStageTeams = new ArrayList<>();
        HashListMap<String, CachedMatch> extraMatches = new HashListMap<>();
        // Stage teams are only looked up when the conference's stage is a ConferenceStage.
        // Otherwise the list stays empty and the second loop adds nothing.
        if (conference.getStage() instanceof ConferenceStage) {
            pseudoStageTeams = PseudoStageTeamImpl.byStage((ConferenceStage) conference.getStage(), conference.getEdition(), conference.getSubCup(), conference.getLocalCategory());
        }
        for (PseudoTeam pteam : pseudoTeams) {
            if (hasStatusTag(pteam.getEdition(), pteam.getSubCup(), pteam.getStage(), EditionStatusTags.Scheduling_published)) {
                String key = "";
                if (mobile) {
                    key = pteam.getStage().getName().formatText("Web.Result.MatchTable.Title.NextStageMobile").get(lang);
                } else {
                    key = pteam.getStage().getName().formatText("Web.Result.MatchTable.Title.NextStage").get(lang);
                }
                List<CachedMatch> matches = getTeamMatches(pteam.getId());
                if (!matches.isEmpty()) {
                    matches.removeAll(extraMatches.get(key));
                    extraMatches.addAll(key, matches);
                }
            }
        }
        // Orders each title's list by start time. The signum of the long difference gives -1, 0 or
        // 1 and so cannot overflow the int cast. This sort runs before the stage-team loop, so
        // matches added there keep query order after the sorted entries under the same title.
        extraMatches.sortAll(new Comparator<CachedMatch>() {

            public int compare(CachedMatch o1, CachedMatch o2) {
                return (int) Math.signum(o1.getStartTime() - o2.getStartTime());
            }
        });
        for (PseudoStageTeam pteam : pseudoStageTeams) {
            if (hasStatusTag(pteam.getEdition(), pteam.getSubCup(), pteam.getStage(), EditionStatusTags.Scheduling_published)) {
                String key = null;
                // When the category's rule template hides table results, the stage's next-stage
                // title is used. Otherwise the title is the team's best-placement label.
                if (pteam.getLocalCategory().getRuleTemplate().getHideTableResults()) {
                    if (mobile) {
                        key = pteam.getStage().getName().formatText("Web.Result.MatchTable.Title.NextStageMobile").get(lang);
                    } else {
                        key = pteam.getStage().getName().formatText("Web.Result.MatchTable.Title.NextStage").get(lang);
                    }
                } else {
                    if (mobile) {
                        key = pteam.getName().formatText("Web.Result.MatchTable.Title.BestPlacementMobile").get(lang);
                    } else {
                        key = pteam.getName().formatText("Web.Result.MatchTable.Title.BestPlacement").get(lang);
                    }
                }
                List<CachedMatch> matches = getTeamMatches(pteam.getId());
                if (!matches.isEmpty()) {
                    matches.removeAll(extraMatches.get(key));
                    extraMatches.addAll(key, matches);
                }
            }
        }
        return extraMatches;
    }

    /**
     * Passes the team for the Filter condition and the team's edition for the query placeholder.
     * Returns the stage and the edition rank from the first row, or null when the team has no
     * ranked match.
     */
    public Tuple<Stage, Integer> getTeamPlacement(Team team) {
        DataSet ds = query_getTeamPlacement.runQuery(team, team.getEdition());
        if (ds.next()) {
            return Tuple.create((Stage) ds.getEntity(), ds.getInt("er_rank"));
        } else {
            return null;
        }
    }

    public List<Division> getDivisionsByDay(Category category, Edition edition, SubCup subcup, EditionDay day) {
        return query_getCategoryDayDivisions.getEntities(Division.class, category, edition, subcup, day.getYear(), day.getMonth(), day.getDay());
    }

    private boolean playoffHasRealTeams(Playoff playoff) {
        // True as soon as one match in the playoff division has a side whose class matches the
        // real team class.
        return query_nrOfPlayoffRealTeams.getIntValue(playoff, TeamImpl.class) > 0;
    }

    /**
     * The count query only runs for a finished conference, because the && stops early otherwise.
     * An unfinished conference always reports false.
     */
    private boolean allTeamsInDivisionHasPlayedInPlayoff(Conference conference) {
        return conference.isFinished() && query_nrOfTeamsInDivisionThatHasNotPlayedInPlayoff.getIntValue(conference, conference) == 0;
    }

    /**
     * Takes the divisions that had matches that day and returns null for those to exclude. A
     * playoff is always kept. A conference is kept until it is finished and all its teams have
     * played a finished playoff match. Any other division type is dropped.
     */
    public List<Division> getRelevantDivisionsByDay(final Category category, Edition edition, SubCup subcup, EditionDay day) {
        List<Division> divisions = getDivisionsByDay(category, edition, subcup, day);
        return Util.filterList(divisions, new Util.Converter<Division, Division>() {

            public Division convert(Division candidate) {
                boolean include = false;
                if (candidate instanceof Conference) {
                    include = !allTeamsInDivisionHasPlayedInPlayoff((Conference) candidate);
                }
                if (candidate instanceof Playoff) {
                    include = true;
                }
                return include ? candidate: null;
            }
        });
    }

    /**
     * Delegates to LastEvent for the most recent event of the match.
     */
    public LastEvent getLastEvent(int matchId) {
        return LastEvent.getLastEvent(matchId);
    }

    public List<BaseEvent> getEvents(int matchId) {
        // Reads the match's events through the query held by MatchTimeWrapper.
        return MatchTimeWrapper.getEvents.getEntities(BaseEvent.class, matchId);
    }
    
    public List<CachedMatch> getFinishedMatches(Edition edition, SubCup subcup) {
    	
    	// The edition and subcup entities fill the two id placeholders of the finished-matches
    	// query.
    	return readMatches(getFinishedMatches.runQuery(edition, subcup));
    }
    
    public List<CachedMatch> getUnfinishedInArena(int arenaId, int limit) {
    	// Returns up to `limit` unfinished matches in the arena, earliest start first.
    	return readMatches(query_getUnfinishedInArena.runQuery(arenaId, limit));
    }
    
    public List<CachedMatch> getStageMatches(Stage stage, Edition edition, SubCup subCup, Category category){
    	// Uses the uncached stage query, passing stage, edition, subcup and category in
    	// placeholder order.
    	return readMatches(query_getStageMatches.runQuery(stage, edition, subCup, category));
    }


}
