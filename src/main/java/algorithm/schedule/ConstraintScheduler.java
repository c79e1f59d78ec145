package algorithm.schedule;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.ScheduleVariables;
import algorithm.jacop.search.SimpleMatrixSelect;
import algorithm.jacop.search.SimpleSelect;
import common.HashListMap;
import common.HashMatrix;
import common.Tuple;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import db.Filter;
import db.Prepare;
import db.Query;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modules.common.iface.Location;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.rounds.RoundRankCategory;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class ConstraintScheduler {

	/**
	 * The bound is 2,147,483. Up to 1000 values at or below it can be added without overflowing
	 * int.
	 */
	private static final int MAX_INT = Integer.MAX_VALUE/1000;
	public static final int TIME_OFFSET = 10000;

	/**
	 * Loads the matches of one category in scheduling order. Categories without an
	 * AutoScheduleOrder setting sort as 1000, divisions without a rank sort as 100, and the rest
	 * of the order is round rank, then the match's roundRank. autoSchedule is 'true' unless an
	 * AutoSchedule setting exists for the edition day the match is numbered on. The placeholders
	 * are the subcup id, edition id and category id, in that order.
	 */
	@Cached({Taints.general, Taints.settings})
	private static final Query getMatches = new Query(ConstraintScheduler.class, 21292131, 
		"SELECT m.*, d.stageId, d.size, r.rank, r.id AS rid, d.id AS divisionId, " + 
				" \t\tCOALESCE((SELECT s.value FROM settings AS s,"+
						"\t\t\t\tcm.matchNumbers AS mnr,"+
						"\t\t\t\tcm.editionDays AS ed"+
				"\t\t WHERE s.name ='AutoSchedule' AND"+
						"\t\t\t\ted.id = s.entityId AND"+
						"\t\t\t\ted.day = mnr.day AND"+
						"\t\t\t\ted.month = mnr.month AND"+
						"\t\t\t\ted.editionId = d.editionId AND"+
						"\t\t\t\tmnr.matchId = m.id), 'true') AS autoSchedule" +
		"\tFROM cm.entityView_matches AS m," +
						"\t\t\t\t cm.rounds AS r," +
						"\t\t\t\t cm.view_divisions AS d," +
						"\t\t\t\t cm.categories AS c" +
		" \tWHERE m.roundId = r.id AND" +
				"\t\t r.divisionId = d.id AND " +
				"\t\t d.subcupId = %d AND" +
				"\t\t d.editionId = %d AND" +
				"\t\t d.categoryId = %d AND" +
				"\t\t d.categoryId = c.id" +
			" \tORDER BY COALESCE((SELECT s.value::integer FROM settings AS s"+
				"\t\t WHERE s.name ='AutoScheduleOrder' AND"+
								"\t\t\t\tc.id = s.entityId ), 1000) ASC," +
					" c.gender," +
					" c.age," +
					" c.name," +
					" COALESCE(d.rank,100)," +
					" r.rank," +
					" m.roundRank");

	/**
	 * Ranks the rounds inside each division, 0-based (RANK() - 1), so tied rounds share a rank,
	 * and ties are broken by r.rank. The sort key sums sqrt(days / n) over the round's matches.
	 * Days counts from the first edition day (ed.index = 1) to one day after the later of the two
	 * teams' ArrivalTime, clamped at 0. Example: a team arriving on the second day at noon gives 2
	 * days; with n = 2 matches, sqrt(2 / 2) = 1. An empty or missing ArrivalTime counts as 0 in
	 * the comparison and falls back to the first day, giving 0 days. The placeholders are the form
	 * id, edition id and subcup id.
	 */
	@Cached({Taints.general, Taints.post_formId, Taints.registrationClub})
	@CachedId({-1, 3, -1})
	private static final Query getRoundRanks = new Query(ConstraintScheduler.class, 21232, 
		"SELECT  " +
		"\t(RANK() OVER " +
		"\t\t(PARTITION BY r.divisionId" +
		"\t\t ORDER BY " +
		"\t\t\t(SELECT sum(sqrt(" +
		"\t\t\t\tCASE WHEN COALESCE(NULLIF(phome.lastvalues->'ArrivalTime','')::bigint,0) > COALESCE(NULLIF(paway.lastvalues->'ArrivalTime','')::bigint,0) THEN \n" +
		"\t\t\t\t\tGREATEST(0,EXTRACT(DAYS FROM COALESCE(to_timestamp(NULLIF(phome.lastvalues->'ArrivalTime','')::bigint/1000) + '1 day'::interval,to_timestamp(ed.year::text||lpad(ed.month::text,2,'0')||lpad(ed.day::text,2,'0'),'YYYYMMdd'))-to_timestamp(ed.year::text||lpad(ed.month::text,2,'0')||lpad(ed.day::text,2,'0'),'YYYYMMdd'))) / ( \n" +
		"\t\t\t\t\t\tSELECT COUNT(*) FROM cm.matches AS m, \n" +
		"\t\t\t\t\t\t\t\t\t\t cm.matchTeamPositions AS mtpinner \n" +
		"\t\t\t\t\t\tWHERE mtpinner.matchId = m.id AND \n" +
		"\t\t\t\t\t\t \t(mtpinner.homeTeamPos = mtp.awayTeamPos OR mtpinner.awayTeamPos = mtp.awayTeamPos) AND \n" +
		"\t\t\t\t\t\t \tm.roundId = r.id)\t \n" +
		"\t\t  \t\tELSE \n" +
		"\t\t\t\t\tGREATEST(0,EXTRACT(DAYS FROM COALESCE(to_timestamp(NULLIF(paway.lastvalues->'ArrivalTime','')::bigint/1000) + '1 day'::interval,to_timestamp(ed.year::text||lpad(ed.month::text,2,'0')||lpad(ed.day::text,2,'0'),'YYYYMMdd'))-to_timestamp(ed.year::text||lpad(ed.month::text,2,'0')||lpad(ed.day::text,2,'0'),'YYYYMMdd'))) / ( \n" +
		"\t\t\t\t\t\tSELECT COUNT(*) FROM cm.matches AS m, \n" +
		"\t\t\t\t\t\t\t\t\t\t cm.matchTeamPositions AS mtpinner \n" +
		"\t\t\t\t\t\tWHERE mtpinner.matchId = m.id AND \n" +
		"\t\t\t\t\t\t \t(mtpinner.homeTeamPos = mtp.homeTeamPos OR mtpinner.awayTeamPos = mtp.homeTeamPos) AND \n" +
		"\t\t\t\t\t\t \tm.roundId = r.id)\t \n" +
		"\t\t  \t\tEND)) \n" +
		"\t\t  \tFROM cm.matchTeamPositions AS mtp,  \n" +
		"\t\t\t   cm.rel_conferenceTeams AS cthome, \n" +
		"\t\t\t   cm.rel_conferenceTeams AS ctaway, \n" +
		"\t\t\t   cm.matches AS m, \n" +
		"\t\t\t   regman.posts AS phome, \n" +
		"\t\t\t   club.registrationClubs AS rchome, \n" +
		"\t\t\t   cm.teams AS thome, \n" +
		"\t\t\t   regman.posts AS paway, \n" +
		"\t\t\t   club.registrationClubs AS rcaway, \n" +
		"\t\t\t   cm.teams AS taway \n" +
		"\t\t  \tWHERE m.roundId = r.id\t\t\t\tAND mtp.matchId = m.id \n " +
		"\t\t\t\tAND mtp.homeTeamPos = cthome.conferencerank \n" +
		"\t\t\t\tAND mtp.awayTeamPos = ctaway.conferencerank \n" +
		"\t\t\t\tAND cthome.conferenceId = r.divisionId \n" +
		"\t\t\t\tAND ctaway.conferenceId = r.divisionId \n" +
		"\t\t\t\tAND phome.id = rchome.postId \t\t\t\tAND paway.id = rcaway.postId  \n" +
		"\t\t\t    AND phome.formId = paway.formId \t\t\tAND paway.formId = %d  \n" +
		"\t\t\t    AND thome.clubId = rchome.id\t\t\t\tAND taway.clubId = rcaway.id  \n" +
		"\t\t\t    AND thome.id = cthome.teamId\t\t\t\tAND taway.id = ctaway.teamId  \n" +
		"\t\t\t\tAND rchome.editionId = c.editionId\t\t\t\tAND rcaway.editionId = c.editionId\t\t\t\tAND rchome.subcupId = c.subcupId\t\t\t\tAND rcaway.subcupId = c.subcupId\t\t\t\t\t\t\t\t\t\t), r.rank))-1 AS rank, r.id AS rid \n" +
		"   FROM cm.rounds AS r, cm.entityView_conferences AS c, cm.editionDays AS ed \n" +
		"\tWHERE ed.index = 1 AND ed.editionid = c.editionId AND r.divisionId = c.id AND c.editionId = %d AND c.subcupId = %d\n"); 

	/**
	 * Uses the same ordering as getRoundRanks, but it reaches arrival posts through
	 * rel_entityPosts: the child post whose parent is linked to the team. The sum is wrapped in
	 * COALESCE(..., 0), so a round with no matching posts ranks with a sum of 0 instead of NULL.
	 * The placeholders are the arrival form id, edition id and subcup id.
	 */
	@Prepare
	@Filter("rid=%d")
	@Cached({Taints.general, Taints.regman, Taints.registrationClub})
	private static final Query getRoundRanksByArrivalPost = new Query(ConstraintScheduler.class, 2132, 
			"SELECT " +
			" (RANK() OVER  (PARTITION BY r.divisionId ORDER BY " +
			" \tCOALESCE((SELECT sum(sqrt(" +
			" \t\tCASE WHEN COALESCE(NULLIF(phome.lastvalues->'ArrivalTime','')::bigint,0) > COALESCE(NULLIF(paway.lastvalues->'ArrivalTime','')::bigint,0) THEN " +
			" \t\t\tGREATEST(0,EXTRACT(DAYS FROM COALESCE(to_timestamp(NULLIF(phome.lastvalues->'ArrivalTime','')::bigint/1000) + '1 day'::interval,to_timestamp(ed.year::text||lpad(ed.month::text,2,'0')||lpad(ed.day::text,2,'0'),'YYYYMMdd'))-to_timestamp(ed.year::text||lpad(ed.month::text,2,'0')||lpad(ed.day::text,2,'0'),'YYYYMMdd'))) / ( " +
			" \t\t\t\tSELECT COUNT(*) FROM cm.matches AS m, " +
			" \t\t\t\t\t\t\t\t cm.matchTeamPositions AS mtpinner" +
			" \t\t\t\tWHERE mtpinner.matchId = m.id AND " +
			" \t\t\t\t \t(mtpinner.homeTeamPos = mtp.awayTeamPos OR mtpinner.awayTeamPos = mtp.awayTeamPos) AND " +
			" \t\t\t\t \tm.roundId = r.id)  " +
			" \t\tELSE " +
			" \t\t\tGREATEST(0,EXTRACT(DAYS FROM COALESCE(to_timestamp(NULLIF(paway.lastvalues->'ArrivalTime','')::bigint/1000) + '1 day'::interval,to_timestamp(ed.year::text||lpad(ed.month::text,2,'0')||lpad(ed.day::text,2,'0'),'YYYYMMdd'))-to_timestamp(ed.year::text||lpad(ed.month::text,2,'0')||lpad(ed.day::text,2,'0'),'YYYYMMdd'))) / ( " +
			" \t\t\t\tSELECT COUNT(*) FROM cm.matches AS m, " +
			" \t\t\t\t\t\t\t\t cm.matchTeamPositions AS mtpinner " +
			" \t\t\t\tWHERE mtpinner.matchId = m.id AND " +
			" \t\t\t\t \t(mtpinner.homeTeamPos = mtp.homeTeamPos OR mtpinner.awayTeamPos = mtp.homeTeamPos) AND " +
			" \t\t\t\t \tm.roundId = r.id)\t   " +
			" \t\tEND))   " +
			" \tFROM cm.matchTeamPositions AS mtp, " + 
			" \t   cm.rel_conferenceTeams AS cthome, " +
			" \t   cm.rel_conferenceTeams AS ctaway, " +
			" \t   cm.matches AS m, " +
			"      \t   regman.posts AS phome, " +
			" \t   regman.rel_entityPosts AS eph, " +
			"\t   cm.baseTeams AS thome, " +
			" \t \t   regman.posts AS paway, " +
			" \t   regman.rel_entityPosts AS epa, " +
			"\t   cm.baseTeams AS taway " +
			" \t   \tWHERE m.roundId = r.id " +
			"\t\tAND mtp.matchId = m.id " +
			" \t\tAND mtp.homeTeamPos = cthome.conferencerank " +
			" \t\tAND mtp.awayTeamPos = ctaway.conferencerank " +
			" \t\tAND cthome.conferenceId = r.divisionId " +
			" \t\tAND ctaway.conferenceId = r.divisionId   " +
			"    \t\tAND phome.parentId = eph.postId" +
			"\t\tAND paway.parentId = epa.postId " +
			"\t    AND phome.formId = paway.formId " +
			"\t\t\tAND paway.formId = %d " + // arrival form id
			"  \t    AND thome.id = eph.entityId" +
			"\t\t\t\tAND taway.id = epa.entityId " +
			"  \t    AND thome.id = cthome.teamId" +
			"\t\t\tAND taway.id = ctaway.teamId " +
			"  \t    AND thome.editionId = c.editionId" +
			"\t\t\tAND taway.editionId = c.editionId" +
			" \t    AND thome.subcupId = c.subcupId" +
			"\t\t\tAND taway.subcupId = c.subcupId" +
			" \t\t \t\t\t\t), 0), r.rank))-1 AS rank, r.id AS rid " +
			" \t FROM cm.rounds AS r, cm.entityView_conferences AS c, cm.editionDays AS ed" +
			" \t WHERE ed.index = 1 AND ed.editionid = c.editionId AND r.divisionId = c.id AND c.editionId = %d AND c.subcupId = %d"); 


	/**
	 * Returns the teams recorded as actors of a match, together with that entry's status and role,
	 * filtered by edition id.
	 */
	@Filter("vcmaMatchId=%d")
	private static final Query getTeams = new Query(ConstraintScheduler.class, 123561,
		"SELECT vcma.matchId AS vcmaMatchId, vct.* , vcma.status, vcma.role " +
		" FROM cm.view_teams AS vct, cash.matchActors AS vcma" +
		" WHERE vct.id = vcma.entityId " +
		"\tAND vct.editionId = %d");

	/**
	 * Returns, per match, the teams whose conference rank equals the home or away position. A
	 * match therefore yields up to two rows.
	 */
	@Prepare
	@Filter("mId=%d")
	private static final Query getTeamsInConference = new Query(ConstraintScheduler.class, 12962,
		"SELECT mtp.matchId AS mId, t.* " +
			"\t\tFROM cm.view_teams AS t, " +
			"\t\t\t cm.matchTeamPositions AS mtp, " +
			"\t\t\t cm.rel_conferenceTeams AS ct," +
			"\t\t\t cm.matches AS m," +
			"\t\t\t cm.rounds AS r," +
			"\t\t\t cm.divisions AS d" +
			"\tWHERE t.editionId = %d " +
			"\t\tAND t.id = ct.teamId " +
			"\t\tAND (mtp.homeTeamPos = ct.conferencerank OR mtp.awayTeamPos = ct.conferencerank)" +
			"\t\tAND mtp.matchId = m.id " +
			"\t\tAND m.roundId = r.id " +
			"\t\tAND r.divisionId = d.id " +
			"\t\tAND d.editionId = t.editionId" +
			"\t\tAND ct.conferenceId = d.id"
	);

	/**
	 * Lists, per match, the home or away positions that no team fills in that conference. One row
	 * is produced per empty side, and UNION drops duplicate rows. Both placeholders take the
	 * edition id.
	 */
	@Filter("mId=%d")
	private static final Query getTeamsInConferenceWithNoTeam = new Query(ConstraintScheduler.class, 1291533,
		"SELECT mtp.matchId AS mId, mtp.homeTeamPos AS pos " +
		"\t\tFROM cm.matchTeamPositions AS mtp, " +
		"\t\t\t cm.matches AS m," +
		"\t\t\t cm.rounds AS r," +
		"\t\t\t cm.divisions AS d" +
		"\tWHERE mtp.homeTeamPos NOT IN (SELECT ct.conferencerank FROM cm.rel_conferenceTeams AS ct WHERE mtp.homeTeamPos = ct.conferencerank" +
		"\t\t\t\t\t\t\t\t\t\t\tAND ct.conferenceId = d.id AND ct.teamId IS NOT NULL)" +
		"\t\tAND mtp.matchId = m.id " +
		"\t\tAND m.roundId = r.id " +
		"\t\tAND r.divisionId = d.id " +
		"\t\tAND d.editionId = %d" +
		" UNION " +
			"SELECT mtp.matchId AS mId, mtp.awayTeamPos AS pos " +
			"\t\tFROM cm.matchTeamPositions AS mtp, " +
			"\t\t\t cm.matches AS m," +
			"\t\t\t cm.rounds AS r," +
			"\t\t\t cm.divisions AS d" +
			"\tWHERE mtp.awayTeamPos NOT IN (SELECT ct.conferencerank FROM cm.rel_conferenceTeams AS ct WHERE mtp.awayTeamPos = ct.conferencerank" +
			"\t\t\t\t\t\t\t\t\t\t\tAND ct.conferenceId = d.id AND ct.teamId IS NOT NULL)" +
			"\t\tAND mtp.matchId = m.id " +
			"\t\tAND m.roundId = r.id " +
			"\t\tAND r.divisionId = d.id " +
			"\t\tAND d.editionId = %d");

	/**
	 * Uses the same indexing as getMatchInPlayoff, but against rel_playoffTeams: a match with
	 * index k takes the teams at playoffRank 2k and 2k + 1. Example: rank 0, roundRank 0 gives k =
	 * 1, so it takes ranks 2 and 3.
	 */
	@Prepare
	@Filter("mId=%d")
	private static final Query getTeamsInPlayoff = new Query(ConstraintScheduler.class, 1642,
		"SELECT pm.id AS mId, t.*" +	
			"\t\tFROM  cm.view_teams AS t,  cm.matches AS pm, cm.rounds AS pr, cm.divisions AS p,   cm.rel_playoffTeams AS pt" +
			"\t \tWHERE t.id = pt.teamId AND pm.roundId = pr.id" +
			"\tAND pr.divisionid = p.id AND p.editionId = %d AND t.editionid =  p.editionId " +
			"\t\tAND  pt.playoffId = p.id " +
			"\t\tAND (pt.playoffRank = greatest(1,(pm.roundRank + 2^pr.rank)::integer)*2 " +
			"OR pt.playoffRank = greatest(1,(pm.roundRank + 2^pr.rank)::integer)*2+1)");

	/**
	 * Returns the same actor rows for matches acting as entities, such as a winner taken from an
	 * earlier match.
	 */
	@Filter("matchId=%d")
	private static final Query getMatchTeams = new Query(ConstraintScheduler.class, 2,
		"SELECT matches.*, vcma.matchId, vcma.status, vcma.role \n" +
				"FROM   cm.entityView_matches AS matches, " +
			"       cash.matchActors AS vcma, cm.rounds AS r, cm.divisions AS d WHERE matches.id = vcma.entityId AND" +
			"\tmatches.roundId = r.id AND r.divisionId = d.id AND d.editionId = %d ");

	/**
	 * Links a match with index k = max(1, roundRank + 2^rank) to the matches in the same playoff
	 * whose index is 2k or 2k + 1. Example: roundRank 0 in rank 1 gives k = 2, which pairs with
	 * roundRank 0 and 1 in rank 2 (indexes 4 and 5). In PostgreSQL, ^ is exponentiation and the
	 * result is cast to integer.
	 */
	@Prepare
	@Filter("mId=%d")
	private static final Query getMatchInPlayoff = new Query(ConstraintScheduler.class, 169872,
		"SELECT pm.id AS mId, pt.*" +
			"\t\tFROM cm.matches AS pm, cm.rounds AS pr, cm.entityView_playoffs AS p,  cm.matches AS pt, cm.rounds AS ptr" +
			"\t \tWHERE  pm.roundId = pr.id" +
			"\tAND pr.divisionid = p.id AND pt.roundId = ptr.id AND  ptr.divisionId = p.id AND p.editionId = %d " +
			" \t\t\tAND ((pt.roundRank + 2^ptr.rank)::integer = greatest(1,(pm.roundRank + 2^pr.rank)::integer)*2 " +
			" \t\t\tOR (pt.roundRank + 2^ptr.rank)::integer = greatest(1,(pm.roundRank + 2^pr.rank)::integer)*2+1)");

	/**
	 * Reads the named value (the %s placeholder) from each club's last post revision and returns
	 * it for every team of that club in the given edition and subcup.
	 */
	@Filter("teamId=%d")
	@Cached({Taints.general, Taints.regman, Taints.registrationClub})
	private static final Query getArrivalTime = new Query(ConstraintScheduler.class, 3, 
		"SELECT v.value, t.id AS teamId FROM regman.values AS v," +
						"\t\t\t\t\t\t\t\t\t  regman.posts AS p," +
						"\t\t\t\t\t\t\t\t\t  club.registrationClubs AS rc," +
						"\t\t\t\t\t\t\t\t\t  cm.entityView_teams AS t" +
						"\t\tWHERE v.name = '%s' AND" +
						"\t\t\t  v.revisionId = p.lastRevisionId AND" +
						"\t\t\t  p.id = rc.postId AND" +
						"\t\t\t  t.clubId = rc.id AND" +
						"\t\t\t  t.editionId = %d AND" +
						"\t\t\t  t.subcupId = %d");
	
	/**
	 * Reads lastValues from posts on the given form whose parent post is linked to the team.
	 */
	@Filter("teamId=%d")
	@Cached({Taints.general, Taints.regman, Taints.registrationClub})
	static final Query getArrivalTimeFromArrivalPost = new Query(ConstraintScheduler.class, 1231234, 
			"SELECT t.id AS teamId, p.lastValues FROM cm.entityView_teams AS t, regman.rel_entityposts ep, regman.posts AS p WHERE ep.entityId = t.id AND ep.postId = p.parentId AND p.formId = %d --ArrivalSubForm AND t.editionId = %d AND t.subcupId = %d");
	
	/**
	 * %tQ formats a date or Calendar as milliseconds since the epoch. BETWEEN includes both ends,
	 * so entries starting exactly at either bound are returned.
	 */
	@Cached({Taints.schedule, Taints.general})
	private static final Query getBlockingMatches = new Query(ConstraintScheduler.class, 4,
		"SELECT * FROM sched.scheduleEntities WHERE locationId = %d AND " +
		"starttime BETWEEN %tQ AND %tQ");

	/**
	 * Keyed by roundId, with one row per round of the edition.
	 */
	@Filter("roundId=%d")
	private static final Query getRounds = new Query(ConstraintScheduler.class, 127365,
		"SELECT r.*, r.id AS roundId " +
		"FROM cm.entityView_rounds AS r, cm.divisions AS d " +
		"WHERE " +
		"r.divisionId = d.id AND" +
		" d.editionId = %d");

	/**
	 * Keyed by roundId and returns the round's division row, so several rounds share the same
	 * division data.
	 */
	@Filter("roundId=%d")
	private static final Query getDivisions = new Query(ConstraintScheduler.class, 123365,
		"SELECT d.*, r.id AS roundId " +
		"FROM cm.entityView_rounds AS r, cm.divisions AS d " +
		"WHERE " +
		"r.divisionId = d.id AND" +
		" d.editionId = %d");

	/**
	 * Returns one row per conference of the category, holding the id of its highest-ranked round.
	 * A conference with no rounds yields a NULL roundId.
	 */
	private static final Query getFinalRounds = new Query(ConstraintScheduler.class, 13457,
		"SELECT (SELECT r.id FROM cm.rounds AS r WHERE r.divisionId = d.id ORDER BY rank DESC LIMIT 1) AS roundId " +
			"\t\tFROM cm.entityView_conferences AS d WHERE d.editionId = %d AND d.subcupId = %d AND d.categoryId = %d");

	/**
	 * Loads every schedule item for the edition and subcup; both are required placeholders.
	 */
	@Cached({Taints.schedule, Taints.general})
	private static final Query getScheduleItems = new Query(ConstraintScheduler.class, 123509,
		"SELECT * FROM sched.scheduleItems WHERE editionId = %d AND subcupId = %d");

	private Store store;
	private Map<Location, Domain> locationDomains;
	private Map<Location, Domain> areaDomains;
	private Map<EditionDay, Domain> dayDomains;

	private HashListMap<Team, Match> teamMatches;
	private HashListMap<Team, Match> teamMatchesOutOfSchedule;
	private HashListMap<TeamDependence, Match> teamDependenceMatches;
	private HashListMap<PseudoTeam, Match> pseudoTeamMatches;
	private HashListMap<PseudoStageTeam, Match> pseudoStageTeamMatches;
	private HashListMap<ConferenceTeam, Match> conferenceTeamMatches;
	private HashListMap<Category, Match> categoryMatches;
	private HashListMap<Match, Match> matchMatches;
	private HashListMap<Integer, Match> conferenceRoundMatches;
	private HashListMap<Integer, Match> playoffRoundMatches;
	private HashListMap<Integer, Match> conferenceMatches;
	private HashListMap<Integer, Match> divisionMatches;
	private HashListMap<Match, Location> matchAreas;
	private HashMap<Match, Long> matchArrival;
	private HashMap<Variable, Tuple<Domain, Integer>> locationVariableArrivalDayDomains;
	private HashMap<Variable, Tuple<Domain, Integer>> locationVariableDepartureDayDomains;
	private HashListMap<Location, Location> differentSizeBlockers;
	private HashMatrix<Location, EditionDay, List<ScheduleVariables>> differentSizeBlocks;
	private Map<Size, HashMatrix<Location, EditionDay, Domain>> differentSizeDomains;
	private HashMatrix<Arena, EditionDay, ScheduleVariables> openingHourBlocks;
	private HashMatrix<Arena, EditionDay, Tuple<Variable, Integer>> closingHourBlocks;
	private HashMatrix<Arena, EditionDay, ScheduleVariables> closingHourVariables;
	private HashMatrix<Arena, EditionDay, List<ScheduleVariables>> scheduleItemBlocks;
	private HashMatrix<Location, EditionDay, Variable> endOfDays;
	private Set<Match> fixed;
	private Set<Match> beforeOpeningHours;


	private Map<Integer, Arena> arenas = new HashMap<>();
	private Edition edition;
	private SubCup subcup;
	private StandardFormImpl form;
	private TeamArrivalSubFormImpl arrivalForm;
	private boolean arrivalPerTeam;
	private GetRoundRankTask.GetRoundRankResult roundRanks;
	private HashMap<Match, MatchVariables> matches;
	private ScheduleChanges changes;
	private HashListMap<Location, Arena> locationArenas;
	private IntervalDomain taboo;

	private List<Category> categories;
	private List<EditionDay> days;
	private int dayLocationDomainSize;
	private int arenaCount;
	private Size size;
	private HashSet<Integer> matchLengths;
	private Set<Match> arrivalMatches = new HashSet<Match>();
	private HashListMap<RoundRankCategory, EditionDay> matchDays;
	private Variable[][] variableMatrix;
	private HashMap<EditionDay, Variable[][]> variableMatrixes;
	private SimpleSelect selectLocations;
	private HashMap<EditionDay, SimpleMatrixSelect> selectTimes;

	private HashListMap<Integer, MatchVariables> locationVariableMap;
	private HashMap<Integer, Integer> locationCountMap;
	/**
	 * These two caches and the fields with initializers start empty. The other fields stay null
	 * until assigned.
	 */
	private HashMap<Match, Integer> matchStageRankCache = new HashMap<>();
	private HashMap<Match, Integer> matchAgeCache = new HashMap<>();

}
