/*
 * Schedules the matches of one subcup and edition by building a constraint store for each arena
 * size, searching it twice and writing the results back through a ScheduleChanges object. For each
 * size, execute numbers every arena on every play day as one integer and creates a time and a
 * location variable per match. It then imposes rest, order, arrival, playoff and configured
 * ScheduleRule constraints and labels all location variables in one search. That location solution
 * only picks the group of arenas and the day for each match: imposeTimeConstraints adds per-area
 * non-overlap and capacity constraints, and a second search labels the times one day at a time.
 * State lives in instance fields that each per-size call rebuilds, except differentSizeDomains and
 * a few caches, which carry over from one size to the next.
 */
package algorithm.schedule;
import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.AnySameDayLocation;
import algorithm.jacop.constraints.Constraint;
import algorithm.jacop.constraints.CountIn;
import algorithm.jacop.constraints.Cumulative;
import algorithm.jacop.constraints.CupManagerConstraint;
import algorithm.jacop.constraints.Diff2;
import algorithm.jacop.constraints.Distance;
import algorithm.jacop.constraints.DistanceGrid;
import algorithm.jacop.constraints.DomainWeightDistribution;
import algorithm.jacop.constraints.IfThen;
import algorithm.jacop.constraints.IfThenElse;
import algorithm.jacop.constraints.In;
import algorithm.jacop.constraints.Max;
import algorithm.jacop.constraints.Not;
import algorithm.jacop.constraints.Or;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.constraints.XeqC;
import algorithm.jacop.constraints.XeqY;
import algorithm.jacop.constraints.XgteqC;
import algorithm.jacop.constraints.XltY;
import algorithm.jacop.constraints.XlteqC;
import algorithm.jacop.constraints.XlteqY;
import algorithm.jacop.constraints.XplusClteqZ;
import algorithm.jacop.constraints.XplusYlteqZ;
import algorithm.jacop.constraints.cupmanager.Diff2ScheduleDay;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.LocationVariable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.ScheduleVariables;
import algorithm.jacop.cupman.TimeVariable;
import algorithm.jacop.search.AlreadyScheduled;
import algorithm.jacop.search.BestDomainByPriority;
import algorithm.jacop.search.ComparatorVariable;
import algorithm.jacop.search.DepthFirstSearch;
import algorithm.jacop.search.DomainMostUsed;
import algorithm.jacop.search.InListOrder;
import algorithm.jacop.search.IndomainCountOrder;
import algorithm.jacop.search.IndomainMinExtended;
import algorithm.jacop.search.LargestElevation;
import algorithm.jacop.search.LargestVariableValue;
import algorithm.jacop.search.MatchRank;
import algorithm.jacop.search.SimpleMatrixSelect;
import algorithm.jacop.search.SimpleSelect;
import algorithm.jacop.search.SimpleSolutionListener;
import algorithm.jacop.search.SmallestDomain;
import algorithm.jacop.search.SmallestDomainExtended;
import algorithm.jacop.search.SmallestDomainExtendedOnlyGround;
import algorithm.jacop.search.SmallestMinOrGround;
import algorithm.jacop.search.TravelDistanceOrder;
import com.google.common.base.Predicate;
import com.google.maps.model.TravelMode;
import common.CountMap;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.geocode.Directions;
import common.log.Logga;
import common.name.Format;
import common.name.Name;
import common.name.NameImpl;
import common.name.Nameable;
import common.task.TaskManager;
import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;
import db.QueryFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.common.impl.LocationImpl;
import modules.common.impl.TravelPathImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.EditionSettings;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.RoundImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.TeamDependenceImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.schedule.SchedulingUtil;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;
import modules.schedule.iface.ScheduleItem;
import modules.schedule.iface.ScheduleRule;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.CategoryArenaWrapper;
import modules.schedule.impl.ConferenceAreaWrapper;
import modules.schedule.impl.ConferenceDayWrapper;
import modules.schedule.impl.RoundSchedule;
import modules.schedule.impl.ScheduleRuleImpl;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.rounds.ConferenceRoundRank;
import modules.schedule.impl.rounds.DivisionSize;
import modules.schedule.impl.rounds.PlayoffRoundRank;
import modules.schedule.impl.rounds.RoundRankCategory;

import org.jacop.core.Interval;
import org.jacop.core.IntervalEnumeration;
import org.jacop.core.ValueEnumeration;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

/**
 * Builds constraint-solver variables for each match of an edition's categories. A match's location
 * variable encodes both day and place: values from dayDomains and locationDomains are intersected
 * to find a location on a given day. Time values are minutes since the start of the match day plus
 * 10000.
 *
 * Imposes scheduling rules on the store as constraints over each match's location and time
 * variables; fixed matches and matches without variables are left out of every rule.
 *
 * Builds scheduling constraints for an edition's matches in a constraint store. Each match has a
 * time and a location variable, and team, round, conference and playoff rules relate them.
 *
 * Builds constraints on the time and location variables of scheduled matches in one store, and
 * sets up the search heuristics that pick variables and values.
 *
 * Builds the constraint model for match times and locations in one edition. Call
 * extractLocationVariableMapFromSolution first, then imposeTimeConstraints, then
 * initSelectChoicePoints, since each one reads maps filled by the one before.
 */
public class ConstraintScheduler {


	private static final int MAX_INT = Integer.MAX_VALUE/1000;
	/**
	 * A start at 08:30 (510 minutes into the day) is stored as 10510. The grid built in
	 * initTimeDomain spans 10000 to 12880, two full days of minutes, and execute subtracts the
	 * offset again before it saves a start time.
	 */
	public static final int TIME_OFFSET = 10000;

	/**
	 * One row per match of a subcup, edition and category, with stage id, division size, round
	 * rank, round and division ids, and an autoSchedule flag. The flag comes from the
	 * 'AutoSchedule' setting of the edition day the match is numbered on and is 'true' when unset.
	 * Rows are ordered by the category's AutoScheduleOrder setting (1000 when unset), gender, age
	 * and name, then by division rank (100 when unset), round rank and rank within the round.
	 * initMatchVariables creates variables in this order.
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
	 * Ranks the rounds of each division starting at zero. Rounds are ordered by a score summed
	 * over their matches, with the round's own rank breaking ties. Each match adds the square root
	 * of a day count taken from the later of its two clubs' arrival times relative to the first
	 * edition day (never negative), divided by a count of matches in that round. getRoundRank(int)
	 * runs this once and then reads one round id at a time.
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
	 * Computes the same ranking as getRoundRanks, but reaches arrival posts through the posts
	 * linked to each team instead of through registration clubs. A round without arrival rows
	 * scores 0, and the result is filtered to one round id.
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
	 *
	 * The query takes the edition id; the filter then narrows its rows to one match id.
	 *
	 * Fetches the match actors of an edition, filtered per match.
	 */
	@Filter("vcmaMatchId=%d")
	private static final Query getTeams = new Query(ConstraintScheduler.class, 123561,
		"SELECT vcma.matchId AS vcmaMatchId, vct.* , vcma.status, vcma.role " +
		" FROM cm.view_teams AS vct, cash.matchActors AS vcma" +
		" WHERE vct.id = vcma.entityId " +
		"\tAND vct.editionId = %d");

	/**
	 * Teams sitting in a match's conference positions: a team belongs to a match when its
	 * conference rank equals the match's home or away position in the same division. The query
	 * runs for the whole edition and is then filtered to one match id.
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
	 * Home and away positions, as two halves of a UNION, for matches whose conference rank has no
	 * team assigned. getTeams turns each such position into a ConferenceTeam when fewer than two
	 * real teams are found.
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
	 * Playoff teams of a match. The match's bracket position is its roundRank plus 2 to the power
	 * of its round rank (at least 1), and the teams whose playoff rank is twice that position or
	 * twice plus one take part. For example, roundRank 0 in round rank 1 gives position 2, so
	 * playoff ranks 4 and 5.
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
	 * Matches of the edition joined to their match-actor rows, with status and role, filtered to
	 * one match id.
	 */
	@Filter("matchId=%d")
	private static final Query getMatchTeams = new Query(ConstraintScheduler.class, 2,
		"SELECT matches.*, vcma.matchId, vcma.status, vcma.role \n" +
				"FROM   cm.entityView_matches AS matches, " +
			"       cash.matchActors AS vcma, cm.rounds AS r, cm.divisions AS d WHERE matches.id = vcma.entityId AND" +
			"\tmatches.roundId = r.id AND r.divisionId = d.id AND d.editionId = %d ");

	/**
	 * Matches that feed a playoff match, using the same position arithmetic as getTeamsInPlayoff:
	 * a match at position p is fed by the matches at positions 2p and 2p+1 of the same playoff.
	 * getMatchTeams and initMatchVariables use the result to link each feeder to the match it
	 * feeds.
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
	 * Reads one named value, passed in for '%s' as a registration club field such as arrival time
	 * or departure method, from the latest revision of each club's registration post. It covers
	 * the teams of one edition and subcup, and the filter narrows it to one team.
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
	 * Used when arrival information is kept per team. Returns the hstore lastValues of the team's
	 * post in the arrival form; getArrivalMethod, getDepartureMethod, getArrivalTime and
	 * getDepartureTime each read one field from it.
	 */
	@Filter("teamId=%d")
	@Cached({Taints.general, Taints.regman, Taints.registrationClub})
	static final Query getArrivalTimeFromArrivalPost = new Query(ConstraintScheduler.class, 1231234, 
			"SELECT t.id AS teamId, p.lastValues FROM cm.entityView_teams AS t, regman.rel_entityposts ep, regman.posts AS p WHERE ep.entityId = t.id AND ep.postId = p.parentId AND p.formId = %d --ArrivalSubForm AND t.editionId = %d AND t.subcupId = %d");
	
	/**
	 * Schedule entities at one location whose start time lies between two instants; %tQ formats
	 * each instant as milliseconds since the epoch.
	 */
	@Cached({Taints.schedule, Taints.general})
	private static final Query getBlockingMatches = new Query(ConstraintScheduler.class, 4,
		"SELECT * FROM sched.scheduleEntities WHERE locationId = %d AND " +
		"starttime BETWEEN %tQ AND %tQ");
	/**
	 * Keyed by roundId, with one row per round of the edition.
	 *
	 * Both queries join rounds to the divisions of one edition and expose roundId. getRound,
	 * getDivision and getRuleTemplate look entities up by that key.
	 */
	@Filter("roundId=%d")
	private static final Query getRounds = new Query(ConstraintScheduler.class, 127365,
		"SELECT r.*, r.id AS roundId " +
		"FROM cm.entityView_rounds AS r, cm.divisions AS d " +
		"WHERE " +
		"r.divisionId = d.id AND" +
		" d.editionId = %d");

	@Filter("roundId=%d")
	private static final Query getDivisions = new Query(ConstraintScheduler.class, 123365,
		"SELECT d.*, r.id AS roundId " +
		"FROM cm.entityView_rounds AS r, cm.divisions AS d " +
		"WHERE " +
		"r.divisionId = d.id AND" +
		" d.editionId = %d");

	/**
	 * For each conference of a category, the id of its round with the highest rank.
	 * imposeConferenceRoundRulesFirst treats that round as the final round when final-round jitter
	 * is enabled.
	 */
	private static final Query getFinalRounds = new Query(ConstraintScheduler.class, 13457,
		"SELECT (SELECT r.id FROM cm.rounds AS r WHERE r.divisionId = d.id ORDER BY rank DESC LIMIT 1) AS roundId " +
			"\t\tFROM cm.entityView_conferences AS d WHERE d.editionId = %d AND d.subcupId = %d AND d.categoryId = %d");
	/**
	 * Loads every schedule item for the edition and subcup; both are required placeholders.
	 *
	 * Cached results are invalidated by schedule and general changes.
	 */
	@Cached({Taints.schedule, Taints.general})
	private static final Query getScheduleItems = new Query(ConstraintScheduler.class, 123509,
		"SELECT * FROM sched.scheduleItems WHERE editionId = %d AND subcupId = %d");

	/**
	 * A new store is created by each execute call for one size, so constraints imposed for one
	 * size never reach the next. Information crosses sizes only through fields such as
	 * differentSizeDomains.
	 */
	private Store store;
	/**
	 * An arena maps to its one location value per play day, and a parent location maps to the
	 * interval of its arenas' values on each day. With 3 arenas under one location and 2 days, the
	 * location holds {0..2, 3..5} and its second arena holds {1, 4}.
	 */
	private Map<Location, Domain> locationDomains;
	/**
	 * Cache filled by getAreaDomain: an area maps to the union of the location domains of its
	 * child locations.
	 */
	private Map<Location, Domain> areaDomains;
	/**
	 * Each play day maps to the interval of location values on that day. Entries are inserted in
	 * the order of the days list, so later days always hold higher values.
	 */
	private Map<EditionDay, Domain> dayDomains;
	
	// Filled by initMatchVariables
	private HashListMap<Team, Match> teamMatches;
	// Matches of teams that have no valid location in the schedule
	private HashListMap<Team, Match> teamMatchesOutOfSchedule;
	/**
	 * Matches grouped by each team dependence of their teams; read by imposeTeamDependencies.
	 */
	private HashListMap<TeamDependence, Match> teamDependenceMatches;
	/**
	 * Matches a pseudo team plays, keyed by that team. imposePseudoTeamMatchOrder places them
	 * after every match of the pseudo division.
	 */
	private HashListMap<PseudoTeam, Match> pseudoTeamMatches;
	/**
	 * Matches of pseudo stage teams, ordered after all matches of their stage's divisions by
	 * imposePseudoTeamMatchOrder.
	 */
	private HashListMap<PseudoStageTeam, Match> pseudoStageTeamMatches;
	/**
	 * Matches of conference positions that have no team yet, keyed by their ConferenceTeam, so
	 * empty positions get the same rest and order rules as real teams.
	 */
	private HashListMap<ConferenceTeam, Match> conferenceTeamMatches;
	private HashListMap<Category, Match> categoryMatches;
	/**
	 * Maps a feeder match to the matches whose participants come from it. imposePlayoffOrder reads
	 * it forwards; imposePlayoffRules reads it inverted, as fed match to feeders.
	 */
	private HashListMap<Match, Match> matchMatches;
	/**
	 * Round id to its conference matches. imposeConferenceRoundRulesFirst replaces each list with
	 * a reordered copy that later steps read.
	 */
	private HashListMap<Integer, Match> conferenceRoundMatches;
	/**
	 * Round id to its playoff matches; imposePlayoffRules keeps each such round on one day.
	 */
	private HashListMap<Integer, Match> playoffRoundMatches;
	/**
	 * Conference id to its matches; used for tabu days, implicit rounds, pseudo team order and
	 * max-rest rules.
	 */
	private HashListMap<Integer, Match> conferenceMatches;
	/**
	 * Division id to its matches of any stage type, used when rules select matches by division.
	 */
	private HashListMap<Integer, Match> divisionMatches;
	/** Conference Areas
	 */
	private HashListMap<Match, Location> matchAreas;
	/**
	 * Arrival instant in milliseconds for each match, or 0 when there is none.
	 * imposeConferenceRoundRulesFirst sorts round matches by it.
	 */
	private HashMap<Match, Long> matchArrival;
	/**
	 * Location variable to a pair of arrival day domain and earliest time value, taken from the
	 * latest team arrival. The pairs go to DomainMostUsed.setBadDomains and LargestVariableValue,
	 * and expandLocationVariableArrivalDayDomain carries them on to each team's later matches.
	 */
	private HashMap<Variable, Tuple<Domain, Integer>> locationVariableArrivalDayDomains;
	/**
	 * Same shape as the arrival map, filled from the earliest departure and handed to
	 * DomainMostUsed.setBadDomains.
	 */
	private HashMap<Variable, Tuple<Domain, Integer>> locationVariableDepartureDayDomains;
	/**
	 * Maps an arena used at this size to every arena whose ground it occupies. execute copies
	 * matches on such arenas into differentSizeDomains so other sizes treat that time as taken. An
	 * arena that has any supported size lists itself.
	 */
	private HashListMap<Location, Location> differentSizeBlockers;
	/**
	 * Fixed blocks per arena and day, built from the intervals other sizes recorded in
	 * differentSizeDomains. imposeScheduleConstraints adds them to each arena's non-overlap set.
	 */
	private HashMatrix<Location, EditionDay, List<ScheduleVariables>> differentSizeBlocks;
	/**
	 * Size, then arena and day, to the time intervals (in time values) already taken at that size.
	 * Only the top-level execute resets it, so it accumulates over the per-size calls.
	 */
	private Map<Size, HashMatrix<Location, EditionDay, Domain>> differentSizeDomains;
	/**
	 * A fixed block per arena and day running from the day start to the opening time, so no match
	 * fits before opening.
	 */
	private HashMatrix<Arena, EditionDay, ScheduleVariables> openingHourBlocks;
	/**
	 * Per arena and day: a location variable fixed to the arena's value and the minutes from
	 * closing time to midnight. These go to DomainWeightDistribution as weights, not as time
	 * blocks.
	 */
	private HashMatrix<Arena, EditionDay, Tuple<Variable, Integer>> closingHourBlocks;
	/**
	 * Fixed block from the closing time to the end of the 48-hour range, created only where the
	 * closing time is fixed.
	 */
	private HashMatrix<Arena, EditionDay, ScheduleVariables> closingHourVariables;
	/**
	 * Fixed blocks for manually scheduled items, per arena and day.
	 */
	private HashMatrix<Arena, EditionDay, List<ScheduleVariables>> scheduleItemBlocks;
	/**
	 * Area and day to a variable equal to the latest start time among that area group's schedule
	 * variables; each day search ties a Max to these.
	 */
	private HashMatrix<Location, EditionDay, Variable> endOfDays;
	/**
	 * Matches whose time and location come from the stored schedule. Most rules skip a pair when
	 * both matches are in this set, and some when either is.
	 */
	private Set<Match> fixed;
	/**
	 * Fixed matches that start before their arena opens. imposeScheduleConstraints leaves them out
	 * of non-overlap so they do not clash with the opening block.
	 */
	private Set<Match> beforeOpeningHours;


	/**
	 * Location value to arena. The first day's values (0 to arenaCount - 1) double as arena
	 * indexes, because every day lists the arenas in the same order.
	 */
	private Map<Integer, Arena> arenas = new HashMap<>();
	private Edition edition;
	private SubCup subcup;
	private StandardFormImpl form;
	private TeamArrivalSubFormImpl arrivalForm;
	/**
	 * True when the form records arrival per team. It switches round ranking and the arrival and
	 * departure lookups to per-team posts.
	 */
	private boolean arrivalPerTeam;
	/**
	 * Round ranks from GetRoundRankTask, fetched the first time getRoundRank needs them and then
	 * reused.
	 */
	private GetRoundRankTask.GetRoundRankResult roundRanks;
	/**
	 * Every match that got variables for this size, kept in creation order; splitMatchVariables
	 * and initTimeDomain rely on that order.
	 */
	private HashMap<Match, MatchVariables> matches;
	private ScheduleChanges changes;
	private HashListMap<Location, Arena> locationArenas;
	/**
	 * Location values of arenas that are closed on that day; no free match may take one.
	 */
	private IntervalDomain taboo;

	private List<Category> categories;
	private List<EditionDay> days;
	/**
	 * Number of location values handed out, which is arenas per day times play days; the largest
	 * value is one less.
	 */
	private int dayLocationDomainSize;
	/**
	 * Arenas per day: a value divided by arenaCount gives the day index, and the remainder gives
	 * the arena index.
	 */
	private int arenaCount;
	private Size size;
	/**
	 * Durations, opening offsets and time limits collected while building. Their greatest common
	 * divisor sets the step of the time grid in initTimeDomain.
	 */
	private HashSet<Integer> matchLengths;
	/**
	 * Matches that lost at least one allowed day to a late arrival;
	 * imposeConferenceRoundRulesSecond does not force their round onto one day. It is initialised
	 * once per object and not cleared between sizes.
	 */
	private Set<Match> arrivalMatches = new HashSet<Match>();
	/**
	 * Allowed play days per round rank and category, from RoundSchedule; each free match's day
	 * list starts from it.
	 */
	private HashListMap<RoundRankCategory, EditionDay> matchDays;
	/**
	 * One row of [time, location] per match, built by initTimeDomain.
	 */
	private Variable[][] variableMatrix;
	/**
	 * For each day, rows of [time, location] for that day's matches in the order the day search
	 * walks them; filled by imposeTimeConstraints.
	 */
	private HashMap<EditionDay, Variable[][]> variableMatrixes;
	/**
	 * Selection over every location variable for the first search, built in
	 * initSelectChoicePoints(List, List).
	 */
	private SimpleSelect selectLocations;
	/**
	 * One selection per day over that day's variable matrix, for the second search.
	 */
	private HashMap<EditionDay, SimpleMatrixSelect> selectTimes;

	/**
	 * Location value chosen by the first search, mapped to the matches that got it;
	 * imposeScheduleConstraints reads it one value at a time.
	 */
	private HashListMap<Integer, MatchVariables> locationVariableMap;
	/**
	 * Number of matches per location value in the first solution.
	 */
	private HashMap<Integer, Integer> locationCountMap;
	private HashMap<Match, Integer> matchStageRankCache = new HashMap<>();
	private HashMap<Match, Integer> matchAgeCache = new HashMap<>();

    /**
     * For each team's match set, the count limits recorded by rules, grouped when their domains
     * overlap. It is rebuilt before the rules run and read by imposeMatchesDomainCountUpperLimits.
     */
    private HashListMap<Set<Match>, MatchesDomainCount> matchesDomainCount = null;
    /**
     * For each division, summed lower limits of rules whose domains overlap.
     */
    private HashListMap<Division, DivisionMatchDomainCount> divisionDomainCount = null;
    /**
     * Passed negated to AlreadyScheduled for the day searches; it starts true and nothing in this
     * class changes it.
     */
    private boolean maximizeRest = true;
    private boolean groupAgeCategories = false;
    /**
     * Later match's time variable to pairs of (same-day condition, earlier match's time variable),
     * collected by order and dependency rules and handed to AlreadyScheduled.
     */
    private HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>> jointMatches;
    /**
     * Location value to arena quality minus 3. DomainMostUsed and BestDomainByPriority rank values
     * by it, and imposeTeamQualityLimits selects values by it.
     */
    private HashMap<Integer, Integer> domainValues;
    /**
     * Category to the arenas it may not use, gathered at the top-level execute and applied in
     * initMatchVariables.
     */
    private HashListMap<Category, Arena> categoryTaboos = new HashListMap<Category, Arena>();
    /**
     * Free match to the union of its allowed days' values; isClosed intersects area domains with
     * it.
     */
    private Map<Match, Domain> matchDayDomains;
    /**
     * Pairs of time variables meant to start together (jitter 0). IndomainMinExtended receives
     * them together with playoffIsSameDay.
     */
    private Map<Variable, Variable> playoffMatchPairs;
    /**
     * Same-day condition recorded for each pair in playoffMatchPairs.
     */
    private Map<Tuple<Variable, Variable>, PrimitiveConstraint> playoffIsSameDay;
    private DomainMostUsed dmu;
    private SmallestDomainExtended sde;
    private SmallestDomainExtendedOnlyGround sdeog;
    private IndomainCountOrder ido;
    private TravelDistanceOrder tdo;
    private BestDomainByPriority.Priority pStage;
    private BestDomainByPriority.Priority pAge;
    private BestDomainByPriority.DomainValue dv;
    private ComparatorVariable ageCV;
    private LargestElevation se;
    private IndomainMinExtended idme;
    private SmallestMinOrGround smog;
    /**
     * (day, category) to the free matches the first search put on that day; used to cap parallel
     * games.
     */
    private HashListMap<Tuple<EditionDay, Category>, MatchVariables> dayCategoryVariableMap;
    private Map<Match, Category> matchCategories = new HashMap<Match, Category>();
    private boolean oneArenaForTeams;
    private boolean oneArenaForCategories;
    /**
     * Marks each (size, day) where some free match may play. It persists across sizes and gates
     * the non-overlap constraints through isDayAndSizeActive.
     */
    private HashMatrix<Size, EditionDay, Boolean> hasFreeVariables = new HashMatrix<Size, EditionDay, Boolean>();
    /**
     * (team, match) pairs where the team sat out a round before that match; built once by
     * initConferenceMatchTeamShit.
     */
    private HashMatrix<BaseTeam, Match, Boolean> hasImplicitRound;
    private InListOrder ilo;
    /**
     * Round rank to the conference matches of rounds that keep their order. It drives
     * imposeInitialMatchOrder and the fixed order handed to the heuristics.
     */
    private HashListMap<Integer, Match> roundRankMatches;
    /**
     * Fixed location variable to a start minute without the offset, for blocks, closing times and
     * fixed matches; handed to DomainWeightDistribution.
     */
    private Map<Variable, Integer> floatingGroundVariables;
    /**
     * Travel minutes between location values, used by DistanceGrid and TravelDistanceOrder; it is
     * sized for every value of every day.
     */
    private int[][] distanceGrid;
    /**
     * Location variable to its value in the first search's solution, handed to DomainMostUsed for
     * the day searches.
     */
    private HashMap<Variable, Integer> initialSolution;
    /**
     * Upper bound of the Cumulative over all location variables: 0 to 14400, ten days of minutes.
     */
    private Variable superTimeLimit;
    /**
     * For a match and a cause (the team passed to imposeSameDayLocation), the list of matches that
     * cause keeps at one location per day; read by imposeImplicitSameDayRules.
     */
    private HashMatrix<Match, Object, List<Match>> sameDayMatches;
    private ProgressListener pl;
    private Format formats;
    /**
     * Result of getRoundRanks, loaded once and filtered per round id by getRoundRank(int).
     */
    private DataSet roundRankDataSet;

    /**
     * changes supplies the stored locations and times of matches and items and receives the new
     * schedule.
     */
    public ConstraintScheduler(ScheduleChanges changes)
    {
        this.changes = changes;
        System.gc();
    }

    /**
     * Schedules the edition one arena size at a time. Sizes come from the arenaSize setting of
     * each lot category's rule template, in first-seen order. With one size it is scheduled
     * directly; with several, the blocks of fixed matches are gathered for every size before any
     * size is scheduled. At least one lot category is needed, since the single-size branch takes
     * the first element of the set.
     */
    public void execute(SubCup subcup, Edition edition, ProgressListener pl)
            throws FailedSchedulingException
    {
        // Cleared only here, so blocks recorded while scheduling one size stay visible to every
        // later size of this call.
        differentSizeDomains = new HashMap<Size, HashMatrix<Location, EditionDay, Domain>>();
        this.pl = pl;
        formats = Context.getContext().getCup().getFormats();
        Set<Size> sizes = new LinkedHashSet<Size>();
        for (Category category : TournamentImpl.get(edition, subcup).getLotCategories())
        {
            RuleTemplate rt = category.getLocal(subcup, edition).getRuleTemplate();
            Size size = (Size) SizeImpl.SQL.getEntity(rt.getRuleSetting(RuleTemplate.Settings.arenaSize).getInt());
            sizes.add(size);
            CategoryArenaWrapper caw = new CategoryArenaWrapper(category, edition, subcup);
            // Arenas each category may not use, applied as Not(In) constraints on its free matches
            // in initMatchVariables.
            categoryTaboos.put(category, caw.getCategoryTabuArenas());
        }
        if (sizes.size() > 1)
        {
            // First pass collects the fixed matches of every size, second pass schedules them
            pl.begin(common.T.T("Schemal\u00e4gger matcher..."), common.T.T("Schemal\u00e4gger matcherna..."),
                    3 * sizes.size());
            // With findFixed set, no free variables are built; the call only records the time that
            // fixed matches take in shared arenas into differentSizeDomains.
            for (Size size : sizes)
            {
                execute(subcup, edition, size, pl, true);
            }
            // Each size now sees blocks from every size's fixed matches plus the matches saved by
            // sizes scheduled earlier in this loop.
            for (Size size : sizes)
            {
                pl.message("RUNNING", ProgressListener.ProgressPriority.Message, "", size);
                execute(subcup, edition, size, pl, false);
                pl.message("DONE", ProgressListener.ProgressPriority.Message, "", size);
            }
            pl.end(null);
        }
        else
        {
            // Only one size, so no cross-size blocks need collecting first.
            Size size = sizes.iterator().next();
            pl.begin(common.T.T("Schemal\u00e4gger matcher..."),
                    common.T.T("Schemal\u00e4gger matcher p\u00e5 X", size.getName().get("name")), 3);
            pl.message("RUNNING", ProgressListener.ProgressPriority.Message, "", size);
            execute(subcup, edition, size, pl, false);
            pl.message("DONE", ProgressListener.ProgressPriority.Message, "", size);
            pl.end(null);
        }
    }

    /**
     * Builds and solves the model for one size. The steps must run in order: arenas, location
     * numbering, match variables, rule constraints, the location search, per-area time
     * constraints, the per-day time searches, then saving. With findFixed only stored matches get
     * variables, and the method skips straight to saving, which records their blocks without
     * writing anything. It returns early, saving nothing, when no match gets variables or when a
     * consistency check fails while every match is fixed.
     */
    public void execute(SubCup subcup, Edition edition, Size size, ProgressListener pl,
            boolean findFixed) throws FailedSchedulingException
    {
        // A fresh store per size, so no constraint of an earlier size remains.
        store = new Store();
        this.edition = edition;
        this.subcup = subcup;
        form = CupFormImpl.getCupForm(edition.getId(), subcup.getId(), StandardFormImpl.class);
        arrivalForm = form.getTeamSubForm().getTeamArrivalSubForm();
        arrivalPerTeam = form.arrivalInformationPerTeam().isTrue();
        this.size = size;
        categories = SchedulingUtil.getCategoriesBySize(subcup, edition, size);
        pl.begin(common.T.T("Samlar in all information som beh\u00f6vs"), "", 21 + categories.size());

        // Categories with a lower AutoScheduleOrder setting come first, and initMatchVariables
        // creates variables in this order.
        Collections.sort(categories, new Comparator<Category>()
            {
                @Override
                public int compare(Category o1, Category o2)
                {
                    return o1.getSetting("AutoScheduleOrder").getInt()
                            - o2.getSetting("AutoScheduleOrder").getInt();
                }
            });
        days = edition.getPlayDays();
        // Allowed days per round rank and category, the starting day set of every free match.
        matchDays = RoundSchedule.getRoundRankCategories(subcup, edition, true);
        matches = new LinkedHashMap<Match, MatchVariables>();

        // locationArenas must exist before initDayLocationDomain numbers the arenas.
        initLocationArenas(pl);
        pl.work(1);
        initDayLocationDomain();
        // TravelDistanceOrder takes the distanceGrid that initDayLocationDomain has just built.
        tdo = new TravelDistanceOrder(distanceGrid);
        ido = new IndomainCountOrder();
        pl.work(1);
        // Also fills the team, round and division maps that every later impose step reads.
        initMatchVariables(findFixed, pl);
        pl.work(1);
        // No match at this size, so there is nothing to constrain or save.
        if (matches.isEmpty())
        {
            pl.end(null);
            return;
        }
        if (!findFixed)
        {
            // Runs before initTimeDomain because in lodging mode it copies and widens matchAreas,
            // which getAreas reads when restricting location domains.
            imposePlayoffOrder();
            pl.work(1);
            // Also creates playoffMatchPairs, which imposeConferenceRoundRulesFirst later adds to.
            imposePlayoffRules();
            pl.work(1);
            // Puts every free time on the GCD grid and every free location inside its areas.
            initTimeDomain();
            pl.work(1);
            Logga.Debug("JaCoP", "Preliminary consistency check: " + store.consistency());
            if (!store.consistency())
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                // A failure while every match is fixed means the stored schedule conflicts with
                // itself; nothing is searched or saved.
                if (fixed.size() == matches.size())
                {
                    return;
                }
                throw new FailedSchedulingException("Preliminary consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }

            Logga.Debug("JaCoP", "imposeConferenceRoundRulesFirst");
            // Reorders conferenceRoundMatches and fills roundRankMatches, which
            // initSelectChoicePoints hands to the heuristics, so it must run before that.
            imposeConferenceRoundRulesFirst();
            pl.work(1);
            Logga.Debug("JaCoP", "imposeTeamMatchOrder");
            // Fills sameDayMatches through imposeSameDayLocation; imposeImplicitSameDayRules reads
            // it later.
            imposeTeamMatchOrder();
            Logga.Debug("JaCoP", "imposeTeamDependencies");
            imposeTeamDependencies();
            pl.work(1);
            Logga.Debug("JaCoP", "imposePseudoTeamMatchOrder");
            imposePseudoTeamMatchOrder();
            pl.work(1);
            // Times and locations come out in matches order, so index i of both lists belongs to
            // the same match.
            Tuple<List<TimeVariable>, List<LocationVariable>> split = splitMatchVariables();
            List<TimeVariable> times = split.getFirst();
            List<LocationVariable> locations = split.getSecond();
            Logga.Debug("JaCoP", "imposeLocationCumulative");
            imposeLocationCumulative(times, locations);
            pl.work(1);
            Logga.Debug("JaCoP", "initSelectChoicePoints");
            // Builds DomainWeightDistribution and the heuristics; the dmu created here is reused
            // by the day searches.
            initSelectChoicePoints(times, locations);
            pl.work(1);
            if (!store.consistency())
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                if (fixed.size() == matches.size())
                {
                    return;
                }
                throw new FailedSchedulingException("Before rules consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }
            List<ScheduleRuleImpl> rules = ScheduleRuleImpl.getRules(edition, subcup);
            // Rules reach imposeTeamLocationDomainLimits through imposeTeamQualityLimits and
            // imposeTeamArenaLimits, which record their limits into these maps.
            matchesDomainCount = new HashListMap<Set<Match>, MatchesDomainCount>();
            divisionDomainCount = new HashListMap<Division, DivisionMatchDomainCount>();
            Logga.Debug("JaCoP", "Imposing " + rules.size() + " schedule rules");
            for (ScheduleRule rule : rules)
            {
                if (rule.isDisabled())
                {
                    Logga.Debug("JaCoP", "Not imposing disabled rule " + rule.getDescription());
                    continue;
                }
                Logga.Debug("JaCoP", "Imposing " + rule.getDescription());
                try
                {
                    // Each rule calls back into the public impose methods of this object.
                    rule.imposeConstraints(this);
                }
                catch (RuntimeException e)
                {
                    pl.message("Egna regler", ProgressListener.ProgressPriority.Error,
                            common.T.T("Det gick inte att applicera regeln X. Kontrollera att den \u00e4r korrekt!",
                                    Util.coalesceString(rule.getNameString(), "'"
                                            + rule.getDescription() + "'")), null);
                    throw new FailedSchedulingException("Before rules consistency check failed",
                            store.failConstraint, store.failVariable, null, size);
                }
                // Checking after each rule ties a failure to the rule just imposed.
                if (!store.consistency())
                {
                    Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                    Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                    if (fixed.size() == matches.size())
                    {
                        return;
                    }
                    pl.message(
                            "Egna regler",
                            ProgressListener.ProgressPriority.Error,
                            common.T.T("Det gick inte att applicera regeln X. Kontrollera att den \u00e4r korrekt!",
                                    Util.coalesceString(rule.getNameString(), "'"
                                            + rule.getDescription() + "'")), null);
                    throw new FailedSchedulingException("Before rules consistency check failed",
                            store.failConstraint, store.failVariable, null, size);
                }
            }
            pl.work(1);
            // Runs after every rule so the pruning sees all recorded lower limits.
            imposeMatchesDomainCountUpperLimits(store);
            Logga.Debug("JaCoP", "imposeConferenceRoundRulesSecond");
            // Puts each conference round on one day now that the rule constraints are in place.
            imposeConferenceRoundRulesSecond();
            pl.work(1);

            Logga.Debug("JaCoP", "imposeCategoryRules");
            imposeCategoryRules();
            pl.work(1);

            Logga.Debug("JaCoP", "imposeImplicitSameDayRules");
            // Reads the same-location groups recorded by imposeTeamMatchOrder and
            // imposeCategoryRules, so it must follow both.
            imposeImplicitSameDayRules();
            pl.work(1);

            boolean consistency = store.consistency();
            Logga.Debug("JaCoP", "Initial consistency check: " + consistency);
            if (!consistency)
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                if (fixed.size() == matches.size())
                {
                    return;
                }
                throw new FailedSchedulingException("Initial consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }
            pl.end(null);

            pl.work(1);
            pl.begin(common.T.T("Delar ut matcherna till spelplatser (Steg 1/3)"), "", selectLocations.getSize());
            store.pl = pl;
            // The location search's decisions are made at level 1, so removeLevel(1) below can
            // undo them and keep only the returned solution array.
            store.setLevel(1);
            store.newPropagation = true;
            store.currentConstraint = null;
            DepthFirstSearch search = new DepthFirstSearch();
            // The store is left unassigned; the solution is read with getSolution and applied only
            // as area-day groups.
            search.setAssignSolution(false);
            // The time limit grows with the number of matches.
            search.setTimeOut(matches.size() * 12000);
            // Only confirmation questions are forwarded to the caller's listener.
            search.setProgressListener("", new ProgressAdapter()
            {
                @Override
                public int confirm(String question, String... choices)
                {
                    return pl.confirm(question, choices);
                }
            });
            try
            {
                // The failure counters of the custom constraints start afresh for each search.
                for (CupManagerConstraint cc : store.cupManagerConstraints)
                {
                    cc.resetFailureRate();
                }
                boolean result = search.labeling(store, selectLocations);

                if (!result)
                {
                    Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                    Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                    System.err.println(search.log.toString());
                    throw new FailedSchedulingException(common.T.T("Felaktiga parametrar!"),
                            store.failConstraint, store.failVariable, null, size, store.cupManagerConstraints);
                }
            }
            catch (Exception e)
            {
                throw new FailedSchedulingException(e.getMessage(), null, null, null, size, store.cupManagerConstraints);
            }
            // A timeout counts as failure even when labeling returned.
            if (search.timeOutOccured)
            {
                throw new FailedSchedulingException(
                        common.T.T("Tiden tog slut. Det gick inte att placera matcherna!"), null, null,
                        null, size, store.cupManagerConstraints);
            }
            // Restores the domains the variables had before the search; imposeTimeConstraints
            // narrows them again from the solution.
            store.removeLevel(1);
            store.setLevel(0);
            pl.end(null);
            pl.work(1);

            // Time to get solution!
            int[] solution = search.getSolution();
            Logga.Debug("JaCoP", "extractLocationVariableMapFromSolution");
            // The solution array is indexed like the locations list handed to selectLocations.
            extractLocationVariableMapFromSolution(locations, solution);
            pl.work(1);

            Logga.Debug("JaCoP", "imposeLocationConstraints");
            imposeLocationConstraints(locations);
            pl.work(1);

            Logga.Debug("JaCoP", "imposeTimeConstraints");
            // Needs locationVariableMap from the extraction; builds variableMatrixes and the
            // per-area constraints of each day.
            imposeTimeConstraints();
            pl.work(1);

            Logga.Debug("JaCoP", "initSelectChoicePoints");
            // Needs variableMatrixes and the dmu built before the location search.
            initSelectChoicePoints(pl);
            pl.work(1);

            Logga.Debug("JaCoP", "Number of fixed matches: " + fixed.size());
            pl.increase(common.T.T("Redan schemalagda matcher"), fixed.size());
            pl.set(common.T.T("Planstorlek"), size.getName().get("name"));
            int sum = 0;
            String s = "";
            // Match count per day, for the log and the progress listener.
            for (EditionDay day : variableMatrixes.keySet())
            {
                s += String.format("%d/%d: %d matches \n", day.getDay(), day.getMonth(),
                        variableMatrixes.get(day).length);
                pl.increase(common.T.T("Antal matcher X/Y", day.getDay(), day.getMonth()),
                        variableMatrixes.get(day).length);
                sum += variableMatrixes.get(day).length;
            }
            Logga.Debug("JaCoP", s);
            pl.work(1);

            store.newPropagation = true;
            store.currentConstraint = null;
            consistency = store.consistency();
            Logga.Debug("JaCoP", "Secondary consistency check: " + consistency);
            pl.work(1);
            if (!consistency && sum != fixed.size())
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                throw new FailedSchedulingException("Secondary consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }
            if (!consistency)
            {
                Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                throw new FailedSchedulingException("Secondary consistency check failed",
                        store.failConstraint, store.failVariable, null, size);
            }
            
            pl.begin(common.T.T("Delar ut tider till matcherna (Steg 2/3)"), "", matches.size());
            store.pl = null;
            // Days are searched in play order, each with its own DepthFirstSearch over that day's
            // matrix.
            for (EditionDay day : selectTimes.keySet())
            {
                pl.message("RUNNING", ProgressListener.ProgressPriority.Message, "", Tuple.create(size, day));
                Logga.Debug("JaCoP", "Running day " + day.getIndex() + " (" + day.getDay() + "/"
                        + day.getMonth() + ") ");
                SimpleMatrixSelect selectTimes = this.selectTimes.get(day);
                selectTimes.pl = pl;
                // The end-of-day variables stored for this day, one per area group.
                Collection<Variable> costVariables = endOfDays.rows(day).values();
                if (!costVariables.isEmpty())
                {
                	// Ties a new variable to the largest of those end-of-day values.
                	Variable max = new Variable(store, 0, 208800000); 
                	store.impose(new Max(max, new ArrayList<Variable>(costVariables)));
                }
                
                search = new DepthFirstSearch();
                
                search.setProgressListener(day.getDay() + "/" + day.getMonth(), pl);
                // Assigned values stay in the store, so the next day's search starts from this
                // day's times.
                search.setAssignSolution(true);
                try
                {
                    for (CupManagerConstraint cc : store.cupManagerConstraints)
                    {
                        cc.resetFailureRate();
                    }
                	
                    // A day without a solution stops the whole schedule.
                    if (!search.labeling(store, selectTimes))
                    {
                        throw new FailedSchedulingException(
                                common.T.T("Kunde inte hitta n\u00e5gon l\u00f6sning f\u00f6r den X/Y", day.getDay(),
                                        day.getMonth()), null, null, day, size);
                    }
                    pl.message("DONE", ProgressListener.ProgressPriority.Message, "", Tuple.create(size, day));
                }
                catch (RuntimeException e)
                {
                    Logga.Debug("JaCoP", "FailConstraint: " + store.failConstraint);
                    Logga.Debug("JaCoP", "FailVariable: " + store.failVariable);
                    throw new FailedSchedulingException(e.getMessage(), null, null, day, size, store.cupManagerConstraints);
                }
                search.log.toString();
                System.err.println("Done " + day.getDate() + ", number of solutions: "
                        + ((SimpleSolutionListener) search.getSolutionListener()).noSolutions);
            }
            pl.end(null);
            pl.work(1);
        }
        else
        {
            pl.end(null);
            pl.work(2);
        }
        changes.setRefresh(false);
        pl.begin(common.T.T("Sparar schemat (Steg 3/3)"), "", matches.size());
        // Walks every match with variables, fixed ones included, so their blocks are also recorded
        // for other sizes.
        for (Match match : matches.keySet())
        {
            MatchVariables variables = matches.get(match);
            // domain.max() reads the assigned value. With 3 arenas per day, value 7 gives day
            // index 2 and arena index 1.
            EditionDay day = days.get(variables.locationVariable.domain.max() / arenaCount);
            Arena arena = arenas.get(variables.locationVariable.domain.max() % arenaCount);
            // Converts back to milliseconds after the day start: 10630 becomes 630 minutes, which
            // is 37800000 ms, or 10:30.
            int time = (variables.timeVariable.domain.max() - TIME_OFFSET) * 60 * 1000;
            long startDay = day.getDate().getTime();
            // Times of 28 hours or more into the day are not stored
            if (!findFixed && time < 100800000)
            {
                // The arena and the start instant are written as two separate changes.
                changes.schedule(match, arena, false);
                changes.schedule(match, Util.createFromMillis(time + startDay), false);
            }
            // A match on an arena that blocks other arenas is kept as a block for later sizes.
            if (differentSizeBlockers.containsKey(arena))
            {
                // Converts back to a time value; for whole minutes this equals the time variable's
                // value.
                int variableTime = time / 60000 + TIME_OFFSET;
                int duration = variables.timeVariable.duration;
                if (!differentSizeDomains.containsKey(size))
                {
                    differentSizeDomains.put(size, new HashMatrix<Location, EditionDay, Domain>());
                }
                HashMatrix<Location, EditionDay, Domain> dfb = differentSizeDomains.get(size);
                for (Location location : differentSizeBlockers.get(arena))
                {
                    if (!dfb.containsKey(location, day))
                    {
                        dfb.put(location, day, new IntervalDomain());
                    }
                    // The blocked interval runs from the start to the start plus the duration,
                    // where duration is match length plus pause.
                    dfb.get(location, day).addDom(variableTime, variableTime + duration);
                }
            }
            pl.work(1);
        }
        changes.setRefresh(true);
        pl.end(null);
        pl.work(1);
    }

    /**
     * Decides whether a day gets non-overlap constraints. Days excluded from auto scheduling never
     * do. Without shared arenas a day does only when this size has free matches on it; with shared
     * arenas, when any size marked free matches there.
     */
    private boolean isDayAndSizeActive(EditionDay day, Size size)
    {
        Setting s = day.getSetting("AutoSchedule");
        if(!s.isTrue(true)) {
            return false;
        }
        if(differentSizeBlockers.isEmpty())
        {
            // An unset cell counts as false.
            return Util.coalesce(hasFreeVariables.get(size, day), false);
        }
        else
        {
            for(Size s2 : hasFreeVariables.rows(day).keySet())
            {
                if(hasFreeVariables.get(s2, day)) return true;
            }
            return false;
        }
    }

  /**
   * Records schedule item blocks on blocking arenas into differentSizeDomains for the current
   * size, the same way execute records saved matches.
   */
  private void addScheduleItemBlockers() {
    for (Map.Entry<Tuple<Arena, EditionDay>, List<ScheduleVariables>> e : scheduleItemBlocks
        .entrySet()) {
      if (differentSizeBlockers.containsKey(e.getKey().getFirst())) {
        for (ScheduleVariables sv : e.getValue()) {
          // The two conversions cancel for whole minutes, leaving the block's start time value.
          int time = (sv.timeVariable.domain.max() - TIME_OFFSET) * 60 * 1000;
          int variableTime = time / 60000 + TIME_OFFSET;
          int duration = sv.timeVariable.duration;
          if (!differentSizeDomains.containsKey(size)) {
            differentSizeDomains.put(size, new HashMatrix<Location, EditionDay, Domain>());
          }
          HashMatrix<Location, EditionDay, Domain> dfb = differentSizeDomains.get(size);
          for (Location l : differentSizeBlockers.get(e.getKey().getFirst())) {
            if (!dfb.containsKey(l, e.getKey().getSecond())) {
              dfb.put(l, e.getKey().getSecond(), new IntervalDomain());
            }
            dfb.get(l, e.getKey().getSecond()).addDom(variableTime, variableTime + duration);
          }
        }
      }
    }
  }

  /**
   * For each category with the one-arena-per-category setting, any two of its free matches on the
   * same day must share a location. No cause is passed, so these groups are not recorded in
   * sameDayMatches.
   */
  private void imposeCategoryRules() {
    for (Category c : categoryMatches.keySet()) {
      boolean oneArena = c.getLocal(subcup, edition).getRuleTemplate().getOneArenaForCategory();
      if (oneArena) {
        oneArenaForCategories = true;
        List<Match> matches = categoryMatches.get(c);
        imposeSameDayLocation(matches, null);
      }
    }
  }

  /**
   * For a match that two or more causes each keep together with other matches: if two matches from
   * different causes' groups meet on one day at different locations, the match may not be at the
   * first one's location. Every pair of groups and every cross pair of their matches is checked,
   * so the work grows with the product of the group sizes.
   */
  private void imposeImplicitSameDayRules() {
    for (Match m : sameDayMatches.columnKeySet()) {
      Map<Object, List<Match>> relatedMatches = sameDayMatches.columns(m);
      List<List<Match>> matchLists = new ArrayList<List<Match>>(relatedMatches.values());
      Variable locationm = matches.get(m).locationVariable;
      for (int i = 0; i < matchLists.size(); i++) {
        for (int j = i + 1; j < matchLists.size(); j++) {
          List<Match> listi = matchLists.get(i);
          List<Match> listj = matchLists.get(j);
          for (Match mi : listi) {
            for (Match mj : listj) {
              Variable locationi = matches.get(mi).locationVariable;
              Variable locationj = matches.get(mj).locationVariable;
              store.impose(new IfThen("SAME_NOT_SAME_LOCATION_NOT_SAME_DAY", new And(
                  isSameDay(locationi, locationj), new Not(isSameLocation(locationi, locationj))),
                  new Not(isSameLocation(locationm, locationi))));
            }
          }
        }
      }
    }
  }

  /**
   * Builds one constraint that puts every non-fixed match of the list on the same day, as an Or
   * over days of an And of day memberships. Returns null when the current location domains share
   * no value, and an always-true constraint when only fixed matches remain.
   */
  private PrimitiveConstraint isSameDay(List<Match> matches) {
    ArrayList<PrimitiveConstraint> ands = new ArrayList<PrimitiveConstraint>();
    // Copied so removing fixed matches leaves the caller's list unchanged.
    matches = new ArrayList<Match>(matches);
    matches.removeAll(fixed);
    if (!matches.isEmpty()) {
      Domain check = Domain.of(this.matches.get(matches.get(0)).locationVariable.domain);
      for (int i = 0; i < matches.size(); i++) {
        check = check.intersect(this.matches.get(matches.get(i)).locationVariable.domain);
      }
      if (check.isEmpty()) {
        return null;
      }
      for (EditionDay day : dayDomains.keySet()) {
        Domain dd = dayDomains.get(day);
        List<In> ins = new ArrayList<In>();
        for (Match match : matches) {
          ins.add(new In(this.matches.get(match).locationVariable, dd));
        }
        ands.add(new And(ins.toArray(new PrimitiveConstraint[0])));
      }
      return new Or(ands);
    } else {
      // A variable fixed to 1 compared with 1, which always holds.
      return new XeqC(new Variable(store, 1, 1), 1);
    }
  }

  /**
   * True when both values lie in the domain of one parent location of locationArenas. A parent's
   * domain spans every day, so this compares venues, not arenas or days.
   */
  private PrimitiveConstraint isSameLocation(Variable adam, Variable eve) {
    ArrayList<PrimitiveConstraint> ands = new ArrayList<PrimitiveConstraint>();
    for (Location location : locationArenas.keySet()) {
      Domain dd = locationDomains.get(location);
      ands.add(new And(new In(adam, dd), new In(eve, dd)));
    }
    return new Or(ands);
  }

  /**
   * If the second match is on the day after the first, its start must come at least wait minutes
   * after the first start, counted across midnight.
   */
  private void imposeNightRest(Match m1, Match m2, int wait) {
    if (fixed.contains(m1) && fixed.contains(m2)) {
      return;
    }
    if (matches.containsKey(m1) && matches.containsKey(m2)) {
      Variable time1 = matches.get(m1).timeVariable;
      Variable time2 = matches.get(m2).timeVariable;
      Variable location1 = matches.get(m1).locationVariable;
      Variable location2 = matches.get(m2).locationVariable;
      // Times are relative to their own day, so one day is subtracted. A first match at 20:00
      // (11200) with wait 600 gives 11200 + 600 - 1440 = 10360, so the next match starts no
      // earlier than 06:00.
      int midnight = 60 * 24;
      store.impose(new IfThen("IMPOSE_NIGHT_REST", isFollowingDays(location1, location2),
          new XplusClteqZ(time1, wait - midnight, time2)));
    }
  }

  /**
   * Orders m1 before m2: on a shared day with at least wait minutes between starts, otherwise on a
   * lower location value, which with day-major numbering means an earlier day. Unless require is
   * set, a fixed match whose bounds leave little or no room for the stated order flips the
   * same-day order or drops the other-day part. The pair is recorded for the heuristics.
   */
  private void imposeMatchOrder(Match m1, Match m2, int wait, String name, boolean require) {
    if (m1.equals(m2)) {
      throw new RuntimeException("Both matches were the same. " + name + ", m1 = "
          + matches.get(m1).name + "  m2 = " + matches.get(m2).name);
    }
    if (fixed.contains(m1) && fixed.contains(m2)) {
      return;
    }
    if (matches.containsKey(m1) && matches.containsKey(m2)) {
      Variable time1 = matches.get(m1).timeVariable;
      Variable time2 = matches.get(m2).timeVariable;
      Variable location1 = matches.get(m1).locationVariable;
      Variable location2 = matches.get(m2).locationVariable;
      PrimitiveConstraint isSameDay = isSameDay(location1, location2);
      // The actual gap ranges from wait to wait + 10000 minutes, and DistanceGrid relates it to
      // the two location values through distanceGrid.
      Variable waitVariable = new Variable(store, wait, wait + 10000);
      store.impose(new DistanceGrid(waitVariable, location1, location2, wait, distanceGrid));
      XplusYlteqZ withinDay = new XplusYlteqZ(time1, waitVariable, time2);
      // Location values grow with the day, so location1 < location2 on different days puts m1 on
      // an earlier day.
      XltY betweenDays = new XltY(location1, location2);
      // Om man kan vända på tiden i matchormningen utan problem så gör man det
      // Annars vill vi inte fucka upp matchordningen
      if (fixed.contains(m1) && !require) {
        if (time1.min() + wait >= time2.max()) {
          withinDay = new XplusYlteqZ(time2, waitVariable, time1);
        }
        if (location1.min() >= location2.max()) {
          betweenDays = null;
        }
      }
      if (fixed.contains(m2) && !require) {
        if (time1.min() + wait >= time2.max()) {
          withinDay = new XplusYlteqZ(time2, waitVariable, time1);
        }
        if (location1.min() >= location2.max()) {
          betweenDays = null;
        }
      }
      // Without the other-day part the order binds only when both matches fall on one day.
      if (betweenDays == null) {
        store.impose(new IfThen("MatchOrder[" + wait + "]_" + name, isSameDay, withinDay));
      } else {
        store.impose(new IfThenElse("MatchOrder[" + wait + "]_" + name, isSameDay, withinDay,
            betweenDays));
      }
      // Recorded for AlreadyScheduled and TravelDistanceOrder, which use previous-match links when
      // choosing values.
      jointMatches.add(time2, Tuple.create(isSameDay, time1));
      tdo.addPreviousMatchData(location2, location1, isSameDay);
    }
  }

  /**
   * On a shared day, caps the start-to-start gap at wait + duration + 1 minutes; on different
   * days, requires m1 on a lower location value. With relax, the cap is tried on a temporary store
   * level first, and if it fails the cap is widened with a warning instead of failing.
   */
  private void imposeMaxMatchWait(Match m1, Match m2, int wait, int duration, boolean relax) {
    if (m1.equals(m2)) {
      throw new RuntimeException("Both matches were the same");
    }
    if (fixed.contains(m1) && fixed.contains(m2)) {
      return;
    }
    if (matches.containsKey(m1) && matches.containsKey(m2)) {
      Variable time1 = matches.get(m1).timeVariable;
      Variable time2 = matches.get(m2).timeVariable;
      Variable location1 = matches.get(m1).locationVariable;
      Variable location2 = matches.get(m2).locationVariable;
      if (relax) {
        store.setLevel(store.level + 1);
      }
      PrimitiveConstraint isSameDay = isSameDay(location1, location2);
      // XplusClteqZ(time2, -(wait + duration + 1), time1) reads time2 - (wait + duration + 1) <=
      // time1.
      IfThenElse constraint = new IfThenElse("MatchOrderMax", isSameDay, new XplusClteqZ(time2,
          -(wait + duration + 1), time1), new XltY(location1, location2));
      store.impose(constraint);
      if (relax) {
        // Consistent: the trial level is removed and the same constraint imposed again at the
        // original level, where it stays.
        if (store.consistency()) {
          store.removeLevel(store.level);
          store.setLevel(store.level - 1);
          store.impose(constraint);
        } else {
          store.removeLevel(store.level);
          store.setLevel(store.level - 1);
          // Measured on the domains restored by removeLevel. A gap not above wait + duration is
          // doubled to twice that sum: wait 120 and duration 70 give 380, reported as 310 minutes
          // of rest.
          int diff = time2.min() - time1.min();
          if (diff <= wait + duration) {
            diff = wait * 2 + duration * 2;
          }
          // Relax the max wait time instead of giving up, and add a warning
          Logga.Debug("JaCoP", "Misslyckades med längsta vilotid, dubblar!" + location1 + " "
              + location2);
          pl.message(
              common.T.T("Längst vila för kort"),
              ProgressListener.ProgressPriority.Warning,
              common.T.T("X min längsta vila mellan två matcher i Z var för kort, använder Y min istället",
                  wait,
                  diff - duration,
                  m1
                      .getName()
                      .format(
                          formats.format("<*'division_simple' format='source(division)'*> <'category.shortName'>"))),
              null);
          constraint = new IfThenElse("MatchOrderMax", isSameDay, new XplusClteqZ(time2,
              -(diff + 1), time1), new XltY(location1, location2));
          store.impose(constraint);
        }
      }
    }
  }

  /**
   * Any two listed free matches that fall on the same day must share a location. Fixed matches and
   * matches without variables drop out first. A team cause also gets AnySameDayLocation, and any
   * non-null cause has its group recorded in sameDayMatches.
   */
  private void imposeSameDayLocation(List<Match> matches, Object cause) {
    matches = new ArrayList<Match>(matches);
    matches.removeAll(fixed);
    matches.retainAll(this.matches.keySet());
    if (cause instanceof BaseTeam) {
      store.impose(new AnySameDayLocation(dayDomains.values(), getLocationVariables(matches),
          arenas, locationDomains));
    }
    for (int i = 0; i < matches.size(); i++) {
      if (cause != null) {
        sameDayMatches.put(matches.get(i), cause, matches);
      }
      // Both orders of each pair are imposed.
      for (int j = 0; j < matches.size(); j++) {
        if (i != j) {
          Variable location1 = this.matches.get(matches.get(i)).locationVariable;
          Variable location2 = this.matches.get(matches.get(j)).locationVariable;
          store.impose(new IfThen("SAME_DAY_LOCATION", isSameDay(location1, location2),
              isSameLocation(location1, location2)));
        }
      }
    }
  }

  /**
   * True when the team sat out a round before m2; m1 plays no part in the answer.
   */
  private boolean isMissingRound(Match m1, Match m2, BaseTeam team, ProgressListener pl) {
    initConferenceMatchTeamShit(pl);
    return hasImplicitRound.containsKey(team, m2);
  }

  /**
   * Any two of the team's free matches on a shared day must start at most time minutes apart. With
   * extraMatchTime set, a pair spanning more matches than expectedMatchCount, or ending at a match
   * after a sat-out round, gets time + extraMatchTime instead.
   */
  private void imposeSameDayMaxPlayTime(List<Match> matches,
      BaseTeam team,
      int time,
      int extraMatchTime,
      int expectedMatchCount) {
    matches = new ArrayList<Match>(matches);
    matches.removeAll(fixed);
    matches.retainAll(this.matches.keySet());
    for (int i = 0; i < matches.size(); i++) {
      for (int j = i + 1; j < matches.size(); j++) {
        if (i != j) {
          Variable location1 = this.matches.get(matches.get(i)).locationVariable;
          Variable location2 = this.matches.get(matches.get(j)).locationVariable;
          Variable time1 = this.matches.get(matches.get(i)).timeVariable;
          Variable time2 = this.matches.get(matches.get(j)).timeVariable;
          int limit = time;
          if (extraMatchTime > 0) {
            // The span counts matches i to j inclusive: with expectedMatchCount 3, i = 0 and j = 3
            // span 4 matches and get the extra time.
            boolean hasExtraMatch = (j - i + 1) > expectedMatchCount;
            boolean hasMissingMatch = isMissingRound(matches.get(i), matches.get(j), team, pl);
            if (hasExtraMatch || hasMissingMatch) {
              // Only this pair gets the extra time; later pairs start again from time.
              limit = time + extraMatchTime;
            }
          }
          // Distance bounds |time1 - time2| by limit.
          store.impose(new IfThen("SAME_DAY_MAXPLAYTIME", isSameDay(location1, location2),
              new Distance(time1, time2, new Variable(store, 0, limit))));
        }
      }
    }
  }

  /**
   * For a playoff match fed by two earlier matches, keeps the two feeders on one day. When playoff
   * jitter is on, it also bounds the gap between the feeders' starts: by the same-day jitter when
   * the first feeder shares the fed match's day, otherwise by the general jitter.
   */
  private void imposePlayoffRules(Match match,
      List<Match> matchTeams,
      Map<Match, List<Match>> turnedMatchMatches) {
    Match match1 = matchTeams.get(0);
    Match match2 = matchTeams.get(1);
    if (matches.containsKey(match1) && matches.containsKey(match2) && matches.containsKey(match)) {
      Variable locationMatch = matches.get(match).locationVariable;
      Variable location1 = matches.get(matchTeams.get(0)).locationVariable;
      Variable location2 = matches.get(matchTeams.get(1)).locationVariable;
      Variable time1 = matches.get(matchTeams.get(0)).timeVariable;
      Variable time2 = matches.get(matchTeams.get(1)).timeVariable;
      // Jitter settings of numberOfMatchesADay + 1 or less, so 9 or less, count matches and are
      // multiplied by the match duration; larger values are minutes.
      int numberOfMatchesADay = 8;
      if (getSetting(match, RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
      }
      if (fixed.contains(match1) && fixed.contains(match2)) {
        return;
      }
      // The feeders must share a day.
      store.impose(isSameDay(location1, location2));
      if (getSetting(match, RuleTemplate.Settings.playoffJitterEnabled).isTrue()) {
        int duration = getMatchLength(match)
            + getSetting(match, RuleTemplate.Settings.pauseLength)
                .getInt();
        int wait = getSetting(match, RuleTemplate.Settings.playoffJitter).getInt();
        if (wait <= numberOfMatchesADay + 1) { // Platsbelastning, alltså matcharena
          wait *= duration;
        }
        // For example, jitter 2 with duration 70 allows 140 minutes between the feeders' starts.
        Variable distance = new Variable(store, 0, wait);
        wait = getSetting(match, RuleTemplate.Settings.playoffJitterSameDay).getInt();
        if (wait <= numberOfMatchesADay + 1) { // Platsbelastning, alltså matcharena
          wait *= duration;
        }
        Variable distanceSameDay = new Variable(store, 0, wait);
        PrimitiveConstraint isSameDay = isSameDay(locationMatch, location1);
        // A same-day jitter of 0 records the pair so IndomainMinExtended can try the same time for
        // both.
        if (wait == 0) {
          playoffMatchPairs.put(time1, time2);
          playoffIsSameDay.put(Tuple.create(time1, time2), isSameDay);
        }
        store.impose(new IfThenElse("Playoff", isSameDay, new Distance(time1,
            time2, distanceSameDay), new Distance(time1, time2, distance)));
      }
    }
  }

  /**
   * Collects the location variable of a match and, recursively, those of every match
   * turnedMatchMatches lists for it, so the whole branch below it.
   */
  private List<Variable> getBranchMatches(Match match, Map<Match, List<Match>> turnedMatchMatches) {
    List<Variable> branchMatches = new ArrayList<Variable>();
    branchMatches.add(matches.get(match).locationVariable);
    if (turnedMatchMatches.containsKey(match)) {
      List<Match> matches = turnedMatchMatches.get(match);
      for (Match m : matches) {
        branchMatches.addAll(getBranchMatches(m, turnedMatchMatches));
      }
    }
    return branchMatches;
  }

  /**
   * Builds an Or over the days on which both variables still have a value, each term an And of two
   * day memberships; days impossible for either variable are left out.
   */
  private PrimitiveConstraint isSameDay(Variable adam, Variable eve) {
    ArrayList<PrimitiveConstraint> ands = new ArrayList<PrimitiveConstraint>();
    for (EditionDay day : dayDomains.keySet()) {
      Domain dd = dayDomains.get(day);
      if (!dd.intersect(adam.domain).isEmpty() && !dd.intersect(eve.domain).isEmpty()) {
        ands.add(new And(new In(adam, dd), new In(eve, dd)));
      }
    }
    return new Or(ands);
  }

  /**
   * Builds an Or over consecutive day pairs where the next day is a play day, with adam on the
   * first day and eve on the next.
   */
  private PrimitiveConstraint isFollowingDays(Variable adam, Variable eve) {
    ArrayList<PrimitiveConstraint> ands = new ArrayList<PrimitiveConstraint>();
    for (EditionDay day : dayDomains.keySet()) {
      Domain dd = dayDomains.get(day);
      EditionDay next = day.next();
      if ((next != null) && next.isPlayday()) {
        Domain nd = dayDomains.get(next);
        if (!dd.intersect(adam.domain).isEmpty() && !nd.intersect(eve.domain).isEmpty()) {
          ands.add(new And(new In(adam, dd), new In(eve, nd)));
        }
      }
    }
    return new Or(ands);
  }

  /**
   * Areas a free match may use: its recorded areas, widened with every connected area when all
   * their values are closed. It returns an empty list, meaning no area limit, when none are
   * recorded or when the areas stay closed after widening. With several areas, the location
   * fetched by the id given here is removed from the set.
   */
  private List<Location> getAreas(Match match) {
    Set<Location> locations = new HashSet<Location>(matchAreas.get(match));
    if (locations.isEmpty()) {
      return new ArrayList<Location>();
    }
    if (isClosed(locations, match)) {
      for (Location area : new ArrayList<Location>(locations)) {
        locations.addAll(TravelPathImpl.getAllConnectedAreas(area));
      }
    }
    if (isClosed(locations, match)) {
      Logga.Debug(
          "WARNING",
          "No open areas found " + Util.join(matchAreas.get(match), "<'name'>", ", ", " and ")
              + " => " + Util.join(locations, "<'name'>", ", ", " and "));
      return new ArrayList<Location>();
    }
    if (locations.size() > 1) {
      LocationImpl location = EntityFactory.get(16720475, LocationImpl.class);
      locations.remove(location);
    }
    return new ArrayList<Location>(locations);
  }

  /**
   * Closed means no value is left after intersecting the areas' domain with the match's allowed
   * days and removing taboo values.
   */
  private boolean isClosed(Set<Location> areas, Match match) {
    Domain areaDomain = getAreaDomain(areas);
    areaDomain = areaDomain.intersect(matchDayDomains.get(match));
    if (areas.size() == 1) {
    }
    return areaDomain.subtract(this.taboo).isEmpty();
  }

  /**
   * Union of the given days' domains; days missing from dayDomains add nothing, so the result can
   * be empty.
   */
  private Domain getDomain(List<EditionDay> days) {
    Domain domain = new IntervalDomain();
    for (EditionDay day : days) {
      if (!dayDomains.containsKey(day)) {
        continue;
      }
      domain.addDom(dayDomains.get(day));
    }
    return domain;
  }

  /**
   * Union of the cached area domains; an empty union throws, so callers never receive an empty
   * domain.
   */
  private Domain getAreaDomain(Collection<Location> areas) {
    Domain domain = new IntervalDomain();
    for (Location area : areas) {
      if (!areaDomains.containsKey(area)) {
        Domain dom = new IntervalDomain();
        List<LocationImpl> locations = area.getChildren(LocationImpl.class, edition);
        for (Location location : locations) {
          if (locationDomains.containsKey(location)) {
            dom.addDom(locationDomains.get(location));
          }
        }
        areaDomains.put(area, dom);
      }
      domain.addDom(areaDomains.get(area));
    }
    if (domain.isEmpty()) {
      throw new RuntimeException("There are no valid arenas in the designated areas: "
          + areas.toString());
    }
    return domain;
  }

  /**
   * Single-area form of the method above; it returns the cached domain object itself.
   */
  private Domain getAreaDomain(Location area) {
    Domain domain = new IntervalDomain();
    if (!areaDomains.containsKey(area)) {
      Domain dom = new IntervalDomain();
      List<LocationImpl> locations = area.getChildren(LocationImpl.class, edition);
      for (Location location : locations) {
        if (locationDomains.containsKey(location)) {
          dom.addDom(locationDomains.get(location));
        }
      }
      areaDomains.put(area, dom);
    }
    domain = areaDomains.get(area);
    if (domain.isEmpty()) {
      throw new RuntimeException("There are no valid arenas in the designated areas: "
          + area.toString());
    }
    return domain;
  }

  /**
   * Teams of a match: conference teams plus playoff teams. With fewer than two, each empty
   * conference position is added as a ConferenceTeam. Link teams are then replaced by their target
   * team, or by a ConferenceTeam for the linked division and position. Each call runs these
   * queries again.
   */
  public List<BaseTeam> getTeams(Match match) {
    List<BaseTeam> teams = getTeamsInConference.getEntities(BaseTeam.class, match, edition);
    teams.addAll(getTeamsInPlayoff.getEntities(BaseTeam.class, match, edition));
    if (teams.size() < 2) {
      DataSet ds = getTeamsInConferenceWithNoTeam.runQuery(match, edition, edition);
      while (ds.next()) {
        // ConferenceTeam equality is by conference and position, so the same empty position maps
        // to one key in the team maps.
        teams.add(new ConferenceTeam((Conference) match.getRound().getDivision(), ds.getInt("pos")));
      }
    }
    teams = Util.filterList(teams, new Util.Converter<BaseTeam, BaseTeam>() {
      @Override
      public BaseTeam convert(BaseTeam s) {
        if (s instanceof LinkTeam) {
          LinkTeam lt = (LinkTeam) s;
          BaseTeam bt = lt.getLinkTeam();
          if (bt == null) {
            return new ConferenceTeam((Conference) lt.getLinkDivision(), lt.getLinkPosition());
          } else {
            return bt;
          }
        }
        return s;
      }
    });
    return teams;
  }

  /**
   * Matches whose results feed this playoff match.
   */
  public List<Match> getMatchTeams(Match match) {
    return getMatchInPlayoff.getEntities(Match.class, match, edition);
  }

	/**
	 * Collects the arenas usable at this size under each arena-feature location. A sub-arena that
	 * supports the size is used; its parent is used only when it supports the size and no child
	 * does. differentSizeBlockers records shared ground: a used child blocks a parent lacking the
	 * size, a used parent blocks children lacking it, and an arena with sizes blocks itself.
	 */
	private void initLocationArenas(ProgressListener pl) {
		List<Location> _arenas = LocationImpl.getLocationsByEditionFeature(edition, Capability.Feature.Arena);

		locationArenas = new HashListMap<Location, Arena>();
		differentSizeBlockers = new HashListMap<Location, Location>();

		for (Location _arena : _arenas) {
			for (Arena main : _arena.getChildren(ArenaImpl.class, edition)) {
				List<Arena> children = new ArrayList<Arena>();
				boolean foundChild = false;
				for (Arena child : main.getChildren(ArenaImpl.class, edition)) {
					if (child.supports(size)) {
						children.add(child);
						locationArenas.add(_arena, child);
						if (!main.supports(size))
							differentSizeBlockers.add(child, main);
						foundChild = true;
					} 
					else {
						if (main.supports(size))
							differentSizeBlockers.add(main, child);
					}
					if (child.getSupportedSizes().size() > 0) {
						differentSizeBlockers.add(child, child);
					}
				}
				if (main.supports(size)) {
					if (foundChild) {					
						// Parent and child both fit the size: the parent is skipped and the user
						// is warned that its matches go to the sub-arenas.
						String format = Context.getContext().getCup().getFormats().format("<*'arena_simple'*>");		
						pl.message(common.T.T("Linjer på planerna"),ProgressListener.ProgressPriority.Warning,  
								common.T.T("Både X och en delplan till X har storleken Y. " +
										"Alla matcher kommer läggas på delplanerna med storlek Y.",main.getName().format(format),size.getName().get("name")),null);
					}
					else
						locationArenas.add(_arena, main);
				}
				if (main.getSupportedSizes().size() > 0) {
					differentSizeBlockers.add(main, main);
				}
			}
		}
	}

	/**
	 * Numbers every arena on every play day with consecutive integers, day by day, and records
	 * per-value quality, opening and closing blocks, blocks from other sizes, the travel grid and
	 * blocks for manually scheduled items. With 2 days and 3 arenas, the first day takes 0 to 2
	 * and the second takes 3 to 5.
	 */
	private void initDayLocationDomain() {
		dayLocationDomainSize = 0;
		arenaCount = 0;
		locationDomains = new HashMap<Location, Domain>();
		areaDomains = new HashMap<Location,Domain>();
		dayDomains = new LinkedHashMap<EditionDay,Domain>();
		taboo = new IntervalDomain();
		matchLengths = new HashSet<Integer>();
		domainValues = new HashMap<Integer,Integer>();

		differentSizeBlocks = new HashMatrix<Location, EditionDay, List<ScheduleVariables>>();
		scheduleItemBlocks = new HashMatrix<Arena, EditionDay, List<ScheduleVariables>>();
		floatingGroundVariables = new HashMap<Variable,Integer>();
		openingHourBlocks = new HashMatrix<Arena,EditionDay,ScheduleVariables>();
		closingHourVariables = new HashMatrix<Arena,EditionDay,ScheduleVariables>();
		closingHourBlocks = new HashMatrix<Arena,EditionDay,Tuple<Variable,Integer>>();

		for (EditionDay day : days) {			
			// Reset for each day, so after the loop it holds the number of arenas per day.
			arenaCount = 0;
			int dayFrom = dayLocationDomainSize;
			for (Location location : locationArenas.keySet()) {
				int locationFrom = dayLocationDomainSize;
				for (Arena a : locationArenas.get( location) ) {

					// Quality is shifted down by 3 before it is stored in domainValues.
					int quality = a.getQuality() - 3;
					Logga.Debug("JaCoP","Placed " + a.getName().get("name") + ", day " + day.getDay() + " at " + dayLocationDomainSize+ " with quality " + quality);
					if (locationDomains.containsKey( a))
						locationDomains.get( a).addDom(dayLocationDomainSize, dayLocationDomainSize);
					else locationDomains.put(a, new IntervalDomain(dayLocationDomainSize, dayLocationDomainSize));

					domainValues.put(dayLocationDomainSize,quality);
					arenas.put(dayLocationDomainSize, a);

					OpeningHours oo = a.getOpeningHours();

					long openingTime = oo.getOpeningTimeInMillis(day); 
					long closingTime = oo.getClosingTimeInMillis(day);

					// A closed day makes the value taboo and the opening block last the whole 24
					// hours.
					if (oo.isClosed(day)) {
						Logga.Debug("JaCoP","Taboo: " + a.getName().get("name") + ", day " + day.getDay());
						taboo.addDom(dayLocationDomainSize, dayLocationDomainSize);
						openingTime = 24*60*60*1000;
					}

					// Closing after midnight: 01:00 becomes 25:00, so it stays after opening.
					if (closingTime < openingTime)
						closingTime += 24 * 60 * 60 * 1000;

					ScheduleVariables ooVariables = new ScheduleVariables("");
					ooVariables.createFixedVariables(store, TIME_OFFSET, dayLocationDomainSize, arenas);

					// The opening block starts at time value 10000 and lasts until opening:
					// opening at 08:00 gives 480 minutes.
					int ooduration =  (int) (openingTime/(60*1000));
					ooVariables.setDuration(ooduration);
					matchLengths.add(ooduration);

					openingHourBlocks.put(a, day, ooVariables);

					Variable colocation = new Variable(store, dayLocationDomainSize, dayLocationDomainSize);

					// Minutes from closing to midnight: closing at 20:00 gives 240, and
					// floatingGroundVariables gets the closing minute, 1200.
					int coduration = (int)(24*60*60*1000 - closingTime)/(60*1000);
					closingHourBlocks.put(a, day, Tuple.create(colocation, coduration));
					floatingGroundVariables.put(colocation,(int)(closingTime/(60*1000)));

					if (oo.isClosingTimeFixed(day)) {
						ScheduleVariables coVariables = new ScheduleVariables("");
						coVariables.createFixedVariables(store, TIME_OFFSET + (int)(closingTime/(60*1000)), dayLocationDomainSize, arenas);

						// Lasts to the end of the 48-hour range: closing at minute 1200 gives 1680
						// minutes, reaching time value 12880.
						coVariables.setDuration(((int) (2*24*60*60*1000 - closingTime))/(60*1000));
												
						closingHourVariables.put(a, day, coVariables);
					}

					// Each interval recorded by another size at this arena and day becomes a fixed
					// block on this value.
					for (Size s : differentSizeDomains.keySet()) { 					
						if (Util.equals(s,size)) {
							continue; 
							// We don't place blocks for the different size that we are actually scheduling for
						}
						
						HashMatrix<Location, EditionDay, Domain> dsd = differentSizeDomains.get(s);

						if (dsd == null  || !dsd.containsKey(a, day))
							continue;
						List<ScheduleVariables> blocks = new ArrayList<ScheduleVariables>();
						IntervalEnumeration ie = dsd.get(a, day).intervalEnumeration();

						Logga.Debug("JaCoP","Found different size block in "+ a.getName().format("<'name'> <'index1'> <'index2'>") + " in day " + day.getIndex());
						while (ie.hasMoreElements()) {
							ScheduleVariables variables = new ScheduleVariables("");
							Interval i = ie.nextElement();

							variables.createFixedVariables(store,i.min(), dayLocationDomainSize, arenas);
							variables.setDuration(i.max()-i.min());							
							blocks.add(variables);								
						}
						differentSizeBlocks.put(a, day, blocks);
					}

					dayLocationDomainSize++;
					arenaCount ++;
				}

				// The parent location gets the interval of its arenas' values on this day.
				if (locationDomains.containsKey(location))
					locationDomains.get( location).addDom(locationFrom, dayLocationDomainSize-1);
				else
					locationDomains.put(location, new IntervalDomain(locationFrom, dayLocationDomainSize-1));
			}
			// dayFrom up to the last value handed out covers every arena of the day.
			dayDomains.put(day, new IntervalDomain(dayFrom, dayLocationDomainSize-1));
		}		

		// Java fills a new int array with zeros; only pairs touching the location with the id
		// checked below get 60 minutes.
		distanceGrid = new int[dayLocationDomainSize][dayLocationDomainSize];

		HashMatrix<Location, Location, Map<TravelMode,Directions.DirectionsData>> directions = Directions.getCupDirections(edition.getCup());

		for (int i = 0; i < dayLocationDomainSize; i++) {
			for (int j = 0; j < dayLocationDomainSize; j++) {					
				if (i != j) {
					Location location_i = arenas.get(i).getLocation();
					Location location_j = arenas.get(j).getLocation();
					Map<TravelMode, Directions.DirectionsData> d = directions.get(location_i,location_j);
					if (d != null)
						distanceGrid[i][j] = 0;
					// Fixed travel time to and from one specific location
			        if (location_i.getId() == 10376875 || location_j.getId() == 10376875)
			            distanceGrid[i][j] = 60;
				}
			}						
		}

		// Block the time of manually scheduled items
		List<ScheduleItem> scheduleItems = getScheduleItems.getEntities(ScheduleItem.class, edition, subcup);

		// Each item becomes a fixed block on every arena it occupies, provided it starts at or
		// after that arena's opening.
		for (ScheduleItem item : scheduleItems) {
			Location l = changes.getItemLocation(item, edition);
			
			List<Location> locations = new ArrayList<Location>();

			// A location with no domain resolves to its parent when the parent is an arena,
			// otherwise to its arena children. A known location, or null, is used as it is, and
			// null is skipped below.
			if (l != null && locationDomains.containsKey(l) == false) {

			    if (l.getParent() instanceof Arena) {
			        locations.add(l.getParent());
			    }
			    else {
			        locations.addAll(l.getChildren(ArenaImpl.class,edition));
			    }
			} else {
			    locations.add(l);
			}
            for (Location location : locations) {
    
    			if (location != null && locationDomains.containsKey(location)) {
    
    				Date date = changes.getItemTime(item, edition);
    				EditionDay day = edition.getEditionDay(date);
    
    				if (day != null && dayDomains.containsKey(day)) {				
    
    					long _timeInMillis = date.getTime();
    					long duration = changes.getItemDuration(item,edition);
    
    					duration /= (1000 * 60);
    
    					OpeningHours oo = ((Arena)location).getOpeningHours();
    					long otime = oo.getOpeningTimeInMillis(day);
    
    					if (oo.isClosed(day))
    						otime = 24 * 60 * 60 * 1000; // Set to taboo region
    
    					_timeInMillis -= day.getDate().getTime();
    					// Items that start before opening are dropped, since the opening block
    					// already covers that time.
    					if (_timeInMillis >= otime) {
    
    						_timeInMillis /= (1000 * 60);
    						_timeInMillis += TIME_OFFSET;
    
    						int _time = (int)_timeInMillis;					
    						// The arena's value on that day.
    						int _location = locationDomains.get(location).intersect(dayDomains.get(day)).min();
    
    						String name = "scheduleItem_time_" + item.getId();				
    						ScheduleVariables variables = new ScheduleVariables(name);
    
    						variables.createFixedVariables(store, _time, _location, arenas);
    						variables.setDuration((int)duration);
    
    						if (scheduleItemBlocks.containsKey((Arena)location,day) == false)
    							scheduleItemBlocks.put((Arena)location, day, new ArrayList<ScheduleVariables>());
    
    						// Start minute without the offset, for DomainWeightDistribution.
    						floatingGroundVariables.put(variables.locationVariable,_time-TIME_OFFSET);
    						scheduleItemBlocks.get((Arena)location, day).add(variables);
    					}
    				}
    			}
            }
		}		
	}

	/**
	 * Round rank used to look up allowed days. When the order must be kept it is the stored rank.
	 * Otherwise it is the arrival-based rank: from GetRoundRankTask when arrival is per team,
	 * falling back to the query for rounds the task lacks, or else from getRoundRanks.
	 */
	private int getRoundRank(int roundId, boolean maintainRoundRank) {
		if ( maintainRoundRank) {
			return EntityFactory.get( roundId, RoundImpl.class).rank();
		} else {
			if (arrivalPerTeam) {
				if (roundRanks == null)
					roundRanks = (GetRoundRankTask.GetRoundRankResult) TaskManager.me().run(new GetRoundRankTask(edition,subcup,arrivalForm));

				if (roundRanks.roundRanks.containsKey(roundId))
					return roundRanks.roundRanks.get(roundId);
				else 
					return getRoundRank(roundId);
			} else {
				return getRoundRank(roundId);
			}
		}
	}

	private int getRoundRank(int roundId) {

		// Loaded once per object and reused across sizes.
		if ( roundRankDataSet == null) {
			roundRankDataSet = getRoundRanks.runQuery(form, edition, subcup,form);
		}

		// Narrows the cached rows to the round; the first column of the first row is its rank.
		roundRankDataSet.filter(new QueryFilter("rid", "" + roundId));

		roundRankDataSet.next();
		return roundRankDataSet.getInt();
	}


	/** Fills match variables
	 * Will fix matches that are already scheduled
	 * @param findFixed
	 * @throws FailedSchedulingException 
	 */
	private void initMatchVariables(boolean findFixed, ProgressListener pl)
	throws FailedSchedulingException {

		int totalMatchLength = 0;
		teamMatches = new HashListMap<Team, Match>();
		teamMatchesOutOfSchedule = new HashListMap<Team, Match>();
		teamDependenceMatches = new HashListMap<TeamDependence, Match>();
		pseudoTeamMatches = new HashListMap<PseudoTeam, Match>();
		pseudoStageTeamMatches = new HashListMap<PseudoStageTeam, Match>();
		conferenceTeamMatches = new HashListMap<ConferenceTeam, Match>();
		matchMatches = new HashListMap<Match, Match>();
		conferenceRoundMatches = new HashListMap<Integer, Match>();
		playoffRoundMatches = new HashListMap<Integer, Match>();
		conferenceMatches = new HashListMap<Integer, Match>();
		divisionMatches = new HashListMap<Integer, Match>();
		categoryMatches = new HashListMap<Category, Match>();
		matchArrival = new HashMap<Match, Long>();
		matchAreas = new HashListMap<Match, Location>();
		matchDayDomains = new HashMap<Match, Domain>();
		locationVariableArrivalDayDomains = new HashMap<Variable, Tuple<Domain,Integer>>();
		locationVariableDepartureDayDomains = new HashMap<Variable, Tuple<Domain,Integer>>();
		
		fixed = new HashSet<Match>();
		beforeOpeningHours = new HashSet<Match>();
		jointMatches = new HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>>();
		sameDayMatches = new HashMatrix<Match, Object, List<Match>>();
		boolean debug = false;
		
		
		// Each category's rule template and settings are read once per category.
		for( Category category : categories ) {
			RuleTemplate rt = category.getLocal(subcup, edition).getRuleTemplate();
			DataSet ds = getMatches.runQuery(subcup, edition, category);
			Setting lastMatchTime = rt.getRuleSetting(RuleTemplate.Settings.latestMatchtime);
			Setting earliestMatchTime = rt.getRuleSetting(RuleTemplate.Settings.earliestMatchTimes);
			TimeIntervals timeIntervals = rt.getTimeIntervals();
			Setting autoScheduleCategory = category.getSetting("AutoSchedule");
			Setting lastMatchTimeFixed = rt.getRuleSetting(RuleTemplate.Settings.latestMatchTimeFixed);

			
			while ( ds.next() ) {

				
				Stage stage = StageImpl.SQL.getEntity(ds.getInt("stageId"));
				RoundRankCategory rrc = null;
				// Division size 0 marks a playoff, whose round rank comes straight from the row.
				if(ds.getInt("size") == 0) {
					PlayoffRoundRank prr = new PlayoffRoundRank((PlayoffStage) stage, ds.getInt("rank"));
					rrc = new RoundRankCategory(prr, category);
				} else {
					// Conference rounds use getRoundRank, with the stored rank when the template
					// keeps round order or rank.
					int rank = getRoundRank(ds.getInt("rid"), rt.maintainRoundOrder() || rt.maintainRoundRank());
					if(ds.getInt("rid") == 8880277) {
						System.err.println(rank);
					}
					DivisionSize disi = new DivisionSize(stage, ds.getInt("size"));
					ConferenceRoundRank crr = new ConferenceRoundRank(disi,rank);
					rrc = new RoundRankCategory(crr, category);
				}
				
					// Antalet m\u00f6jliga dagar fr\u00e5n den h\u00e4r omg\u00e5ngen.
					List<EditionDay> mds = new ArrayList<EditionDay>(matchDays.get(rrc));
					// The division's tabu days are removed from the allowed days.
					ConferenceDayWrapper cdw = new ConferenceDayWrapper(ds.getInt("divisionId"), edition.getId());
					mds.removeAll(cdw.getTabuDays());
					
					Match match = (Match) ds.getEntity();
					categoryMatches.add(category, match);
					MatchVariables matchVariables = new MatchVariables(match);
					if(debug) {
						matchVariables.setScheduleChanges(changes);
					}
					int duration = 0;
					int resource = 1;
					// The day the match is numbered on decides, unless changes holds a pending
					// change: a cleared time counts as auto, otherwise the new day's setting
					// decides.
					boolean autoScheduleDay = ds.isTrue("autoSchedule");
					
					if(changes.isChanged(match)) {
						Date date = changes.getMatchTime(match);
						if(date == null) {
							autoScheduleDay = true;
						} else {
							EditionDay day = edition.getEditionDay(date);
							Setting s=day.getSetting("AutoSchedule");
							autoScheduleDay = s.isTrue(true);
						}
					}
					
					// Free scheduling needs allowed days left, an auto-scheduled day and an
					// auto-scheduled category; otherwise the match is treated as fixed from its
					// stored location and time.
					if(!((mds == null || mds.isEmpty() || !autoScheduleDay || autoScheduleCategory.isTrue(true) == false))) {
						if(!findFixed) {
						
						//Next we determine if we need to narrow our searchfield
						//If the participants of this match has an arrival constraint
						//that makes it arrive at a later date
						
						matchCategories.put(match, category);

					long arrivalTime = 0;
					long departureTime = 0;
					Team arrivalTeam = null;
					Team departureTeam = null;
					
					// Takes the latest arrival plus the method's delay and the earliest positive
					// departure minus the delay among real teams, counting only methods the
					// edition uses in scheduling.
					for( BaseTeam bt : getTeams(match)) {	
						if (!(bt instanceof Team)) {
							continue;
						}
						String methodName = getArrivalMethod(bt);
					ArrivalMethod method=Util.toEnum(methodName, ArrivalMethod.None);
							if(edition.getEditionSettings().isArrivalInfoUsedInSchedule(method)) {
								long candidateArrival = getArrivalTime(bt) + edition.getEditionSettings().getArrivalDelay(method) * 60 * 1000;
								if(candidateArrival > arrivalTime) {
									arrivalTime = candidateArrival;
									arrivalTeam = (Team) bt;
								}
									
								// For the cup with the id checked, a boat arrival sets the arrival
								// to 13:00 on the first play day.
								if(edition.getCup().getId() == 498208) {
									methodName=getArrivalMethod(bt);
									method = Util.toEnum(methodName, ArrivalMethod.None);
									if(method == ArrivalMethod.Boat) {
										EditionDay firstDay = edition.getPlayDays().get(0);
										Calendar beginningOfFirstDay = firstDay.getBeginningOfDay();
										beginningOfFirstDay.add(Calendar.HOUR_OF_DAY, 13);
										beginningOfFirstDay.add(Calendar.MINUTE, 0);
										arrivalTime = beginningOfFirstDay.getTimeInMillis();
									}
								}
							}
							
							methodName=getDepartureMethod(bt);
							method=Util.toEnum(methodName, ArrivalMethod.None);
							if(edition.getEditionSettings().isArrivalInfoUsedInSchedule(method)) {
								long candidateDeparture = getDepartureTime(bt) - edition.getEditionSettings().getArrivalDelay(method) * 60 * 1000;
								if((candidateDeparture < departureTime || departureTime == 0) && candidateDeparture > 0) {
									departureTime = candidateDeparture;
									departureTeam = (Team) bt;
								}
							}
					}
					
					// A departure before the arrival cannot be met, so it is dropped with a
					// warning.
					if(departureTime > 0 && departureTime < arrivalTime) {
						Logga.Debug("Schedule", "Departure before Arrival for match:\n" + describeMatch(match));
						pl.message("Avresa innan ankomst", ProgressListener.ProgressPriority.Warning, 
						common.T.T("X: Y ankommer efter Zs avresa. Avresetiden kommer ignoreras!",niceMatch(match), niceTeam(arrivalTeam), niceTeam(departureTeam)), null);
						departureTime = 0;
					}
					
					if(arrivalTime > 0) {
						//Redefine arrivalTime to a EditionDay
						Calendar arrival = Util.createFromMillis(arrivalTime);
						// The arrival instant is cleaned by Util.cleanSmallTimes before days are
						// compared with it.
						Util.cleanSmallTimes(arrival);

						boolean removedDay = false;

						// Days that begin before the cleaned arrival are removed, and the match is
						// marked as cut by arrival.
						for ( EditionDay day : new ArrayList<EditionDay>(mds)) {
							if (day.getBeginningOfDay().before(arrival)) {
								arrivalMatches.add(match);
								mds.remove(day);
							}
						}
						
						// If no day remains, the day that begins exactly at the arrival is added
						// back with a warning.
						findDay: {
							if(mds.isEmpty()) {
								Logga.Debug("Schedule", "No editiondays remain after arrivalTime and before departure for match (first editionDay after arrival will be added):\n" + describeMatch(match));
								for ( EditionDay day : days) {
									if (day.getBeginningOfDay().equals(arrival)) {
										pl.message("Ankomsttid", ProgressListener.ProgressPriority.Warning, 
												common.T.T("X: {Y}s f\u00f6rsta match kommer att flyttas till den Z p.g.a sen ankomsttid",this.niceMatch(match), niceTeam(arrivalTeam),
														day.getDay() + "/" + day.getMonth()), null);
										mds.add(day);
										break findDay;
									}
								}	
							}
						}

					
												
						// If still none remains, the first play day is used and the arrival is
						// cleared.
						if(mds.isEmpty()) {
							Logga.Debug("Schedule", "Could not find editionDay after arrivalTime! (First editionday will be used) match: " + match.getId());
							for(EditionDay day : days) {
								arrivalTime = 0;
								mds.add(day);
								break;
							}
						}
					}
					
						
					// Variables are created over every location value; the In constraint below
					// narrows them to the allowed days.
					matchVariables.createFreeVariables(store, dayLocationDomainSize, arenas);
					// Marks the days this size has free matches on, for isDayAndSizeActive.
					for( EditionDay day : mds) {
						hasFreeVariables.put(size, day, true);
					}
					try {
					// Length for the stage plus the pause. A missing setting raises
					// NullPointerException, which is reported as a settings error.
					duration = rt.getMatchLengths().getForStage(stage.getRank()) + rt.getPauseLength();
				} catch (NullPointerException e) {
					throw new FailedSchedulingException(common.T.T("Fel p\u00e5 inst\u00e4llningarna f\u00f6r matchl\u00e4ngd i X Y", stage.getNameString(), category.getShortName())
					, null, null, null, null);
				}
					
					Domain mdsDomain = getDomain(mds);
					matchDayDomains.put(match, mdsDomain);
					store.impose(new In(matchVariables.locationVariable, mdsDomain));
					
					// Only limits up to 24 hours (86400000 ms) are applied.
					if(lastMatchTime.hasValue() && lastMatchTime.getInt() <= 60 * 24 * 60 * 1000) {
						//TODO: FIXME: Take result from multiple EditionDays into consideration here
						

						int limit =Util.toInt(lastMatchTime.get()) / (60 * 1000);
						// Limit in minutes: 23:00 gives 1380, while 01:00 gives 60, below 480, and
						// becomes 1500. A limit that is not fixed gains another day, and the
						// offset is added last.
						if(limit < 480) {
							//After midnight play
							limit += 24 * 60;
						}
						if(lastMatchTimeFixed.isTrue() == false) {
						//Latest matchTime is NOT set on the entire edition
						limit += 24 * 60;
						}
						limit += TIME_OFFSET;
					
						store.impose(new XlteqC(matchVariables.timeVariable, limit));

					}
					
					
					
					// The earliest time becomes a time value, which also joins matchLengths.
					if(earliestMatchTime.hasValue()) {
						int limit = Util.toInt(earliestMatchTime.get()) / (60 * 1000);
						limit += TIME_OFFSET;
						matchLengths.add(limit);
						store.impose(new XgteqC(matchVariables.timeVariable, limit));
					}
					
					// The start must fall in one of the intervals; an interval without an end only
					// sets a lower bound.
					if(!timeIntervals.getIntervals().isEmpty()) {
						ArrayList<PrimitiveConstraint> constraints = new ArrayList<PrimitiveConstraint>();
						for( TimeIntervals.TimeInterval interval : timeIntervals.getIntervals() ) {
							if(interval.to > 0) {
								
								XlteqC lt = new XlteqC(matchVariables.timeVariable, (int) (interval.to / (60 * 1000)) + TIME_OFFSET);
								XgteqC gt = new XgteqC(matchVariables.timeVariable, (int) (interval.from / (60 * 1000)) + TIME_OFFSET);
								constraints.add(new And(new PrimitiveConstraint[] {lt, gt}));
								
								
								
							} else {
								constraints.add(new XgteqC(matchVariables.timeVariable, (int) (interval.from / (60 * 1000))+ TIME_OFFSET));
							}
							matchLengths.add((int) (interval.from / (60 * 1000)) + TIME_OFFSET);
						}
						store.impose(new Or(constraints));
					}

					
					// A match on the departure day must end by departure: departure at 14:00
					// (10840) with length 60 allows starts up to 10780.
					if(departureTime > 0) {
						//Redefine departureTime to a EditionDay
						Calendar departure = Util.createFromMillis(departureTime);
						EditionDay day = edition.getEditionDay(departure.getTime());
						//TODO: Remove day from effektivitet
						Domain departureDayDomain = dayDomains.get(day);
						// Only departure days present in dayDomains count.
						if(departureDayDomain != null) {
							pl.message("Avresetid", ProgressListener.ProgressPriority.Information, 
									common.T.T("X: Y har en avresetid inlagd den Z kl. W", niceMatch(match), niceTeam(departureTeam), day.getDay() + "/" + day.getMonth(), Util.formatTime(departure)), null);
							long timeInMillis = departureTime;
							timeInMillis = timeInMillis - day.getDate().getTime();
							timeInMillis /= 60 * 1000;
							timeInMillis += TIME_OFFSET;
							int timeSlot = ((Long) timeInMillis).intValue();
							locationVariableDepartureDayDomains.put(matchVariables.locationVariable, Tuple.create(departureDayDomain.clone(), timeSlot ));

							
							// Every arena shares the one timeSlot key, so the map ends with one
							// domain: the day's values of all used arenas.
							Map<Integer, Domain> domains = new HashMap<Integer, Domain>();
							for(Arena a : new HashSet<Arena>(locationArenas.flatValues())) {
								if(domains.containsKey(timeSlot)) {
									//Concat domains
									domains.get(timeSlot).addDom(departureDayDomain.intersect(locationDomains.get(a)));
								} else {
									domains.put(timeSlot, departureDayDomain.intersect(locationDomains.get(a)));
								}
							}
							
							for( Integer time : domains.keySet()) {
								Domain domain = domains.get(time);
							// The constraint name includes the team and its registration number,
							// which shows up when the constraint fails.
							store.impose(
								new IfThen(
									"DEPARTURETIME_" + niceTeam(departureTeam) + " (" + departureTeam.getSubPostWrapper().getParent().getRegistrationNumber()+ ") avresetid: " + departure.getTime(),
										new In(matchVariables.locationVariable, domain ),
										new XlteqC(matchVariables.timeVariable, time - getMatchLength(match))
									)
								);
								}


						}
					}
					
					
					
					
					
					// On the arrival day the match may not start before the arrival.
					if(arrivalTime > 0) {
						//Redefine arrivalTime to a EditionDay
						Calendar arrival = Util.createFromMillis(arrivalTime);
						EditionDay day = edition.getEditionDay(arrival.getTime());
						Domain arrivalDayDomain = dayDomains.get(day);
						if(arrivalDayDomain != null) {
							pl.message("Ankomsttid", ProgressListener.ProgressPriority.Information, 
									common.T.T("X: Y har en ankomsttid inlagd den Z kl. W", niceMatch(match), niceTeam(arrivalTeam), day.getDay() + "/" + day.getMonth(), Util.formatTime(arrival)), null);
							long timeInMillis = arrivalTime;
							timeInMillis = timeInMillis - day.getDate().getTime();
							timeInMillis /= 60 * 1000;
							timeInMillis += TIME_OFFSET;
							
							int timeSlot = ((Long) timeInMillis).intValue();
							locationVariableArrivalDayDomains.put(matchVariables.locationVariable, Tuple.create(arrivalDayDomain.clone(), timeSlot ));

							
							Map<Integer, Domain> domains = new HashMap<Integer, Domain>();
							for(Arena a : new HashSet<Arena>(locationArenas.flatValues())) {
								if(domains.containsKey(timeSlot)) {
									//Concat domains
									domains.get(timeSlot).addDom(arrivalDayDomain.intersect(locationDomains.get(a)));
								} else {
									domains.put(timeSlot, arrivalDayDomain.intersect(locationDomains.get(a)));
								}
							}
							
							for( Integer time : domains.keySet()) {
								Domain domain = domains.get(time);
								store.impose(
										new IfThen(
											"ARRIVALTIME",
												new In(matchVariables.locationVariable, domain),
												new XgteqC(matchVariables.timeVariable, time)
											)
										);
								}


						}
					}
					
					
					// Read when round matches are sorted by arrival.
					matchArrival.put(match, arrivalTime);

					
					// No free match may take a closed arena-day value.
					store.impose(new Not("TABOO",new In(matchVariables.locationVariable, taboo)));
					
					// Category taboo arenas apply only when they have values at this size.
					for( Arena a : categoryTaboos.get(category) ) {
						if(locationDomains.containsKey(a)) {
							String fmt = edition.getCup().getFormats().format("<*'arena_simple'*>");
							String string = String.format("CATEGORY_TABOO: %s may not play in %s", category.getNameString(), a.getName().format(fmt));
							store.impose(
									new Not(string
											,new In(matchVariables.locationVariable, locationDomains.get(a))));
							
						}
					}
						}
					} //endif AutoSchedule for category
					else {
						// Fixed path: the location and time come from changes.
						matchArrival.put(match, 0L);
						// Detta betyder att matchen redan \u00e4r schemalagd men av n\u00e5gon anledning inte l\u00f6st.
						// Registrera som fixed match.
						Location matchLocation = changes.getHashedMatchLocation((Match) ds.getEntity(), edition);
						// A location with no value at this size counts as missing.
						if(matchLocation != null) {
							if(!locationDomains.containsKey(matchLocation)) {
								System.err.println("COuld not find domain for " + matchLocation.getName().get("name"));
								matchLocation = null;
							}
						}
						// No usable location, so the match gets no variables. Its teams still list
						// it as out of schedule, and in lodging mode its area and feeder links are
						// kept.
						if(matchLocation == null || (!locationDomains.containsKey(matchLocation))) {
							if(!findFixed) {
								for(BaseTeam bt : getTeams(match)) {
									if(bt instanceof Team) {
										teamMatchesOutOfSchedule.add((Team) bt, match);
									}
								}
							}
							
							// Shoot, none or invalid location used.
							// So just add the dependencies
							
							if(edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
								// Re-reads the entity, since match may have been replaced by the
								// changed version.
								match = (Match) ds.getEntity();
								for( BaseTeam bt : getTeams(match)) {
									if(bt instanceof PseudoTeam) {
										Location area = new ConferenceAreaWrapper((Conference) ((PseudoTeam) bt).getPseudoDivision()).getArea();
										if(area == null) {
											continue;
										}
										matchAreas.add(match, area);

									} else if(bt instanceof MatchTeam) {
										addToMatchMatches(((MatchTeam) bt).getMatch(), match);
									} 
								}
								
								for(Match m : getMatchTeams(match)) {
									addToMatchMatches(m, match);
								}
							}
							
							continue;
						}
						
						
						// The stored start and its edition day.
						Date date = changes.getHashedMatchTime((Match) ds.getEntity(), edition);
						EditionDay day = edition.getEditionDay(date);
						match = (Match) ds.getEntity();
					long timeInMillis = date.getTime();
					duration = rt.getMatchLengths().getForStage(stage.getRank()) + rt.getPauseLength();

					//Rule out time slots that are before opening hours they do not fit in schedule anyway
					OpeningHours openingHours = ((Arena) matchLocation).getOpeningHours();
					// A closed day counts as opening at 24:00, so any start is before opening.
					long openTime = openingHours.getOpeningTimeInMillis(day);
					if(openingHours.isClosed(day)) {
						//Well it will never fit now will it.
						openTime = 24 * 60 * 60 * 1000;
					}

					timeInMillis = timeInMillis - day.getDate().getTime();
					// Starts before opening are noted so they stay out of non-overlap.
					if(timeInMillis < openTime) {
						//MATCH CAN NOT FIT IN SCHEDULE
						beforeOpeningHours.add(match);
					}


					// Converts to a time value: 10:00 is 600 minutes, which becomes 10600.
					timeInMillis /= 60 * 1000;
					timeInMillis += TIME_OFFSET;
					
					
					int time = ((Long) timeInMillis).intValue();
					// The arena's value on that day.
					int notInDays = locationDomains.get(matchLocation).intersect(dayDomains.get(day)).min();

					
					
					String name = "fixedMatch_" + match.getId();
					Context context = Context.getContext();
					if(context instanceof DeveloperClientContext) {
						
						name = "fixedMatch_" + match.getMatchNumber().getMatchNr();
					}
					// Time and location are fixed to the stored values.
					matchVariables.createFixedVariables(store, time, notInDays, arenas);

					fixed.add(match);

					// Start minute without the offset, for DomainWeightDistribution.
					int level = time - TIME_OFFSET;
					floatingGroundVariables.put(matchVariables.locationVariable,level);

					}
					
					
					
					// Skips matches whose variables were not created in this pass.
					if(matchVariables.timeVariable != null) {
						matchLengths.add(duration);
						totalMatchLength += duration;
						matchVariables.setDuration(duration);
						matchVariables.setResources(resource);
						
						matches.put(match, matchVariables);	
						
						// Team and round maps are filled only when scheduling, not when only
						// collecting fixed matches.
						if(!findFixed) {
							for(BaseTeam bt : getTeams(match)) {
								if(bt instanceof Team) {
									teamMatches.add((Team) bt, match);
									List<TeamDependence> tds = TeamDependenceImpl.byTeam((Team) bt);
									for(TeamDependence td : tds) {
										teamDependenceMatches.add(td, match);
									}
								} else if(bt instanceof PseudoTeam) {
									pseudoTeamMatches.add((PseudoTeam) bt, match);
									if(edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
										Location area = new ConferenceAreaWrapper(ConferenceImpl.SQL.getEntity(((PseudoTeam) bt).getPseudoDivision())).getArea();
										if(area == null) {
											continue;
										}
										matchAreas.add(match, area);
									}
								} else if(bt instanceof PseudoStageTeam) {
									pseudoStageTeamMatches.add((PseudoStageTeam) bt, match);
								} else if(bt instanceof MatchTeam) {
									addToMatchMatches(((MatchTeam) bt).getMatch(), match);
								} else if(bt instanceof ConferenceTeam) {
									conferenceTeamMatches.add((ConferenceTeam) bt, match);
								}
							}
							
							// Feeder links from playoff positions.
							for(Match m : getMatchTeams(match)) {
								addToMatchMatches(m, match);
							}
							
							
							// Every match is listed by division; conference matches are also
							// listed by round and conference.
							divisionMatches.add(ds.getInt("divisionId"), match);
							// Size above 0 marks a conference.
							if(ds.getInt("size") > 0) {
								conferenceRoundMatches.add(ds.getInt("roundId"), match);
								conferenceMatches.add(ds.getInt("divisionId"), match);
								if(edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
									Location area = new ConferenceAreaWrapper(ConferenceImpl.SQL.getEntity(ds.getInt("divisionId"))).getArea();
									if(area == null) {
										continue;
									}
									matchAreas.add(match, area);
								}
							} else if(stage instanceof PlayoffStage) {
								// Playoff rounds are listed by round id for the one-day rule.
								playoffRoundMatches.add(ds.getInt("roundId"), match);
							}
						}
					}
				
				}
			pl.work(1);
			
		}
	}
	/**
	 * Arrival method from the team's arrival post when arrival is per team, 'None' when the team
	 * has no post; otherwise from the club registration form.
	 */
	private String getArrivalMethod(BaseTeam bt) {
		if (arrivalPerTeam) {
			DataSet ds = getArrivalTimeFromArrivalPost.runQuery(bt, arrivalForm, edition, subcup);
			if (ds.next()) {
				return ds.getHstoreValues("lastValues").get(TeamArrivalSubFormImpl.TeamArrivalFields.ArrivalMethod +"");
			}
			return ArrivalMethod.None +"";
		}
		return getArrivalTime.getValue(bt, RegClubFormImpl.RegClubFields.ArrivalMethod +"", edition, subcup);
	}
	/**
	 * Departure method, looked up the same way as the arrival method.
	 */
	private String getDepartureMethod(BaseTeam bt) {
		if (arrivalPerTeam) {
			DataSet ds = getArrivalTimeFromArrivalPost.runQuery(bt, arrivalForm, edition, subcup);
			if (ds.next()) {
				return ds.getHstoreValues("lastValues").get(TeamArrivalSubFormImpl.TeamArrivalFields.DepartureMethod +"");
			}
			return ArrivalMethod.None +"";
		}
		return getArrivalTime.getValue(bt, RegClubFormImpl.RegClubFields.DepartureMethod +"", edition, subcup);
	}
	/**
	 * Arrival instant in milliseconds, 0 when a team has no arrival post.
	 */
	private long getArrivalTime(BaseTeam bt) {
		if (arrivalPerTeam) {
			DataSet ds = getArrivalTimeFromArrivalPost.runQuery(bt, arrivalForm, edition, subcup);
			if (ds.next()) {
				return Util.toLong(ds.getHstoreValues("lastValues").get(TeamArrivalSubFormImpl.TeamArrivalFields.ArrivalTime +""));
			}
			return 0;
		}
		return getArrivalTime.getLongValue(bt, RegClubFormImpl.RegClubFields.ArrivalTime +"", edition, subcup);
	}

	/**
	 * Departure instant in milliseconds, looked up the same way as the arrival time.
	 */
	private long getDepartureTime(BaseTeam bt) {
		if (arrivalPerTeam) {
			DataSet ds = getArrivalTimeFromArrivalPost.runQuery(bt, arrivalForm, edition, subcup);
			if (ds.next()) {
				return Util.toLong(ds.getHstoreValues("lastValues").get(TeamArrivalSubFormImpl.TeamArrivalFields.DepartureTime +""));
			}
			return 0;
		}
		return getArrivalTime.getLongValue(bt, RegClubFormImpl.RegClubFields.DepartureTime +"", edition, subcup);
	}



	/**
	 * Records a feeder and the match it feeds; a match cannot feed itself.
	 */
	private void addToMatchMatches(Match match, Match match2) {
		if (match.equals(match2)) throw new RuntimeException("Both matches are the same!");
		matchMatches.add(match,  match2);
	}

	/**
	 * Limits matches of the given entities to arenas of one quality. With both limits -1 every
	 * free match must use that quality; otherwise each team's count of matches there is bounded.
	 */
	public void imposeTeamQualityLimits(int quality, int lowerLimit, int upperLimit, Entity ... categories) {
		Set<Entity> cats = new HashSet<>(Arrays.asList(categories));
		if (cats.isEmpty()) return;

		// Quality to the values having it; an unknown quality imposes nothing.
		Map<Integer, Set<Integer>> qualityLocations = Util.turn(domainValues);
		if (!qualityLocations.containsKey(quality)) return;
		Domain qualityDomain = new IntervalDomain();
		for (Integer location : qualityLocations.get(quality)) {
			qualityDomain.addDom(location, location);
		}
		if (lowerLimit == -1 && upperLimit == -1) {
			Set<Match> matches = getMatches(cats);
			for (Match match : matches) {
				if (fixed.contains(match)) continue;
				if (!this.matches.containsKey(match)) continue;
				store.impose(new In(this.matches.get(match).locationVariable, qualityDomain));
			}
		} else {
			imposeTeamLocationDomainLimits(qualityDomain, lowerLimit, upperLimit, cats);
		}
	}

	/**
	 * Same as the quality limits, for a list of arenas; arenas without values at this size add
	 * nothing.
	 */
	public void imposeTeamArenaLimits(List<Arena> arenas, int min, int max, Entity ... categories) {
		Set<Entity> cats = new HashSet<>(Arrays.asList(categories));
		if (cats.isEmpty()) return;

		Domain arenasDomain = new IntervalDomain();
		for (Arena arena : arenas) {
			if (locationDomains.containsKey(arena)) {
				arenasDomain.addDom(locationDomains.get(arena));
			}
		}

		if (min == -1 && max == -1) {
			Set<Match> matches = getMatches(cats);
			for (Match match : matches) {
				if (fixed.contains(match)) continue;
				if (!this.matches.containsKey(match)) continue;
				store.impose(new In(this.matches.get(match).locationVariable, arenasDomain));
			}
		} else {
			imposeTeamLocationDomainLimits(arenasDomain, min, max, cats);
		}
	}

	/**
	 * Per-day window for the entities' free matches, in milliseconds after the day start: on that
	 * day the start is at least from and, when to is positive, at most to.
	 */
	public void imposeTeamTimeLimits(Map<EditionDay, Tuple<Long, Long>> times, Entity ... entities) {
		Set<Entity> filters = new HashSet<>(Arrays.asList(entities));
		if (filters.isEmpty()) return;

		Set<Match> matches = getMatches(filters);
		for (EditionDay day : times.keySet()) {
			long from = (int) times.get(day).getFirst().longValue(), to = (int) times.get(day).getSecond().longValue();
			// Both 0 means no limit for that day.
			if (from == 0 && to == 0) continue;
			Domain dd = dayDomains.get(day);
			if (dd == null) continue;

			for (Match match : matches) {
				if (fixed.contains(match)) continue;
				if (!this.matches.containsKey(match)) continue;
				In inday = new In(this.matches.get(match).locationVariable, dd);
				// A to before from, other than 0, forbids the day entirely.
				if (to < from && to != 0) {
					store.impose(new Not(inday));
					continue;
				}


				// Milliseconds to minutes: 09:00 (32400000) gives 540, checked as 10540.
				int ifrom = (int) (from / 60000L);
				int ito = (int) (to / 60000L);
				store.impose(new IfThen("TeamTimeLimit_DAY_"+ day.getIndex(), inday, new XgteqC(this.matches.get(match).timeVariable, ifrom + TIME_OFFSET)));
				if (to > 0) {
					if (to < 8*60) to += 24*60;
					store.impose(new IfThen("TeamTimeLimit_DAY_"+ day.getIndex(), inday, new XlteqC(this.matches.get(match).timeVariable, ito + TIME_OFFSET)));
				}

			}
		}
	}

	/**
	 * For one auto-scheduled day, limits each team whose matches are all selected to the listed
	 * match counts. A team with exactly n matches that day must also meet one of the time interval
	 * sets listed for n.
	 */
	public void imposeTeamTimeDayLimits(EditionDay day, HashListMap<Integer, TimeIntervals> times, Entity ... entities) {
		Setting autoSchedule = day.getSetting("AutoSchedule");
		if (!autoSchedule.isTrue(true)) return;

		Set<Entity> filters = new HashSet<>(Arrays.asList(entities));
		if (filters.isEmpty()) return;

		Set<Match> matches = getMatches(filters);

		// Only teams whose every match is selected, ConferenceTeams included.
		HashListMap<BaseTeam, Match> teamMatches = new HashListMap<>();
		teamMatches.addListMap(this.teamMatches.find(new Predicate<List<Match>>() {
			public boolean apply(List<Match> input) {
				return matches.containsAll(input);
			}
		}));
		teamMatches.addListMap(conferenceTeamMatches.find(new Predicate<List<Match>>() {
			public boolean apply(List<Match> input) {
				return matches.containsAll(input);
			}
		}));

		// Restricts each team's daily count to the keys of times.
		imposeTeamDayMatchCountLimits(day, times.keySet(), teamMatches);


		for (BaseTeam team : teamMatches.keySet()) {
			for (int matchCount : times.keySet()) {
				ArrayList<PrimitiveConstraint> rules = new ArrayList<>();
				Domain d = dayDomains.get(day);
				for (TimeIntervals intervals : times.get(matchCount)) {
					rules.add(createDayMatchCountTimeDayLimits(d, matchCount, intervals, teamMatches.get(team)));
				}

				// The counter is fixed to matchCount, so the condition holds only when the team
				// has exactly that many matches that day.
				Variable counter = new Variable(store, "TeamDayMatchCountLimit", matchCount, matchCount);
				CountIn countIn = new CountIn(d, getLocationVariables(teamMatches.get(team)), counter);
				countIn.id = "TeamDayMatchCountLimit";

				// With one interval set the implication is direct; with several, any one may hold.
				if (rules.size() == 1) {
					store.impose(new IfThen(countIn, rules.get(0)));
				} else {
					store.impose(new IfThen(countIn, new Or(rules)));
				}
			}
		}
	}
	/**
	 * Restricts each team's number of matches on the given day to the allowed counts.
	 *
	 * @return counter for each team, holding its number of matches on the day
	 */
	private HashMap<? extends BaseTeam, Variable> imposeTeamDayMatchCountLimits(EditionDay day, Set<Integer> allowedCounts, HashListMap<? extends BaseTeam, Match> teamMatches) {
		// The counter's domain holds only the allowed counts; {1, 2} makes a team play one or two
		// matches that day.
		Domain d = dayDomains.get(day);

		HashMap<BaseTeam, Variable>  counters = new HashMap<>();

		for (BaseTeam bt : teamMatches.keySet()) {
			List<Match> ms = teamMatches.get(bt);
			IntervalDomain domain = new IntervalDomain();
			for (int count : allowedCounts) {
				domain.addDom(count, count);
			}
			Variable counter = new Variable(store, "TeamDayMatchCountLimit_Extra_Day_"+ day.getIndex(), domain);
			counters.put(bt, counter);

			store.impose(new CountIn(d, getLocationVariables(ms), counter));
		}
		return counters;
	}

	/**
	 * If on the day, each match must start inside the intervals; an interval without an end runs
	 * to 10000000.
	 */
	private PrimitiveConstraint createDayMatchCountTimeDayLimits(Domain d, int matchCount, TimeIntervals intervals, List<Match> ms) {
		ArrayList<PrimitiveConstraint> ands = new ArrayList<>();
		for (Match m : ms) {
			MatchVariables variables = matches.get(m);
			IntervalDomain domain = new IntervalDomain();

			for (TimeIntervals.TimeInterval interval : intervals.getIntervals()) {
				if (interval.to > 0) domain.addDom((int)(interval.from / 60000L) + TIME_OFFSET, (int)(interval.to / 60000L) + TIME_OFFSET);
				else domain.addDom((int)(interval.from / 60000L) + TIME_OFFSET, 10000000);
				matchLengths.add((int)(interval.from / 60000L) + TIME_OFFSET);
			}

			ands.add(new IfThen(new In(variables.locationVariable, d),
					new In(variables.timeVariable, domain)));
		}
		return new And(ands);
	}

	/**
	 * Location variables in the same order as the given matches.
	 */
	private List<LocationVariable> getLocationVariables(List<Match> ms) {
		return Util.convertList(ms, new Util.Converter<Match, LocationVariable>() {
			public LocationVariable convert(Match s) {
				return matches.get(s).locationVariable;
			}
		});
	}

	/**
	 * Union of matches found by category, team or division id; an entity matching none of these
	 * adds nothing.
	 */
	private Set<Match> getMatches(Set<Entity> entities) {
		Map<Category, Set<Match>> categoryMatches = Util.turn(matchCategories);
		Set<Match> matches = new HashSet<Match>();
		for (Entity e : entities) {
			if (categoryMatches.containsKey(e)) {
				matches.addAll(categoryMatches.get(e));
			} else if (teamMatches.containsKey(e)) {
				matches.addAll(teamMatches.get(e));
			} else if (divisionMatches.containsKey(e.getId())) {
				matches.addAll(divisionMatches.get(e.getId()));
			}
		}
		return matches;
	}
	/**
	 * Count limits on one match set whose domains overlap, so their upper limits can be pruned
	 * against each other.
	 */
	private static class MatchesDomainCount {
		private int lowerLimit;
		private List<Domain> domains = new ArrayList<>();
		private List<Variable> counters = new ArrayList<>();

		public MatchesDomainCount(int lowerLimit, Domain domain, Variable counter) {
			this.lowerLimit = lowerLimit;
			domains.add(domain.clone());
			this.counters.add(counter);
		}

		/**
		 * Merges when the domain overlaps a held one, keeping the larger lower limit.
		 */
		public boolean merge(int lowerLimit, Domain domain, Variable counter) {
			if (intersects(domain)) {
				domains.add(domain);
				this.lowerLimit = Math.max(this.lowerLimit, lowerLimit);
				counters.add(counter);
				return true;
			}
			return false;
		}

		private boolean intersects(Domain domain) {
			for (Domain d : this.domains) {
				if (d.isIntersecting(domain)) return true;
			}
			return false;
		}
	}
	/**
	 * Summed lower limits of overlapping domains in one division.
	 */
	private static class DivisionMatchDomainCount {
		private int count;
		private List<Domain> domains = new ArrayList<>();
		public DivisionMatchDomainCount(int count, Domain domain) {
			this.count = count;
			domains.add(domain);
		}

		public boolean merge(int count, Domain domain) {
			if (intersects(domain)) {
				domains.add(domain);
				this.count += count;
				return true;
			}
			return false;
		}

		private boolean intersects(Domain domain) {
			for (Domain d : this.domains) {
				if (d.isIntersecting(domain)) return true;
			}
			return false;
		}
		/**
		 * Union of the held domains.
		 */
		public Domain getDomain() {
			IntervalDomain domain = new IntervalDomain();
			for (Domain d : domains) {
				domain.addDom(d);
			}
			return domain;
		}
	}

	/**
	 * For each team or ConferenceTeam selected by the entities, bounds how many of its in-schedule
	 * matches lie in domain. Both limits -1 requires every such match there, and a missing upper
	 * limit becomes the match count plus 10. Out-of-schedule matches reduce the lower limit.
	 */
	public void imposeTeamLocationDomainLimits(Domain domain, int _lowerLimit, int _upperLimit, Set<Entity> categories) {
		{
			HashListMap<BaseTeam, Match> teamMatches = new HashListMap<>();
			teamMatches.addListMap(this.teamMatches);
			teamMatches.addListMap(conferenceTeamMatches);

			for (BaseTeam team : teamMatches.keySet()) {
				// A team is selected when the set holds the team, its division or its category.
				if (!categories.contains(team) && !categories.contains(team.getDivision()) && !categories.contains(team.getCategory())) continue;
                List<Match> matches = new ArrayList<>(teamMatches.get(team));
                int lowerLimit = _lowerLimit;
                int upperLimit = _upperLimit;
				if (lowerLimit == -1 && upperLimit == -1) {
					lowerLimit = matches.size();
				}
				if (upperLimit == -1) {
					upperLimit = matches.size() + 10;
				}

				// For example, 6 matches with 1 out of schedule and no limits give lower limit 5.
				lowerLimit -= teamMatchesOutOfSchedule.get(team).size();
				matches.removeAll(teamMatchesOutOfSchedule.get(team));

				if (lowerLimit < 0) lowerLimit = 0;
				// Teams with only fixed matches are skipped.
				if (fixed.containsAll(matches)) continue;
				ArrayList<Variable> variables = new ArrayList<Variable>();
				for (Match match : matches) {
					variables.add(this.matches.get(match).locationVariable);
				}


				Variable counter = new Variable(store, lowerLimit, upperLimit);
				CountIn countIn = new CountIn(domain, variables, counter);



				// A second, unbounded counter over the same matches feeds IndomainCountOrder
				// together with the lower limit.
				Variable counter2 = new Variable(store, 0, 10000000);
				CountIn countIn2 = new CountIn(domain, variables, counter2);


				store.impose(countIn2);
				if (lowerLimit > 0){
					for (Variable v : variables) {
						ido.addCounter(v, counter2, lowerLimit, domain);
					}
				}

				store.impose(countIn);

				// Recorded for pruning in imposeMatchesDomainCountUpperLimits.
				addMatchesDomainCount(matches, lowerLimit, counter, domain);
				addDivisionDomainCount(team.getDivision(), lowerLimit, domain);
			}
		}
	}
	/**
	 * Keyed by match set; a new group is made when no existing group's domains overlap.
	 */
	private void addMatchesDomainCount(List<Match> matches, int lowerLimit, Variable counter, Domain domain) {
		Set<Match> _matches = new HashSet<>(matches);
		for (MatchesDomainCount mdc : matchesDomainCount.get(_matches)) {
			if (mdc.merge(lowerLimit, domain, counter)) return;
		}
		matchesDomainCount.add(_matches, new MatchesDomainCount(lowerLimit, domain, counter));
	}
	private void addDivisionDomainCount(Division division, int count, Domain domain) {
		for (DivisionMatchDomainCount mdc : divisionDomainCount.get(division)) {
			if (mdc.merge(count, domain)) return;
		}
		divisionDomainCount.add(division, new DivisionMatchDomainCount(count, domain));
	}
	/**
	 * Caps each group of a match set at the set size minus the other groups' lower limits, so 6
	 * matches with limits 2 and 3 get caps 3 and 4. For divisions, each domain may hold at most
	 * the division's matches minus half, rounded up, of every other domain's summed limit.
	 */
	private void imposeMatchesDomainCountUpperLimits(Store store) {
		for (Set<Match> matches : matchesDomainCount.keySet()) {
			List<MatchesDomainCount> mdcs = matchesDomainCount.get(matches);
			if (mdcs.size() > 1) {
				for (int i = 0; i < mdcs.size(); i++) {
					MatchesDomainCount mdci = mdcs.get(i);
					int totalLowerLimit = 0;
					for (int j = 0; j < mdcs.size(); j++) {
						if (i == j) continue;
						MatchesDomainCount mdcj = mdcs.get(j);
						totalLowerLimit += mdcj.lowerLimit;
					}
					int prunedUpperLimit = matches.size() - totalLowerLimit;
					for (Variable counter : mdci.counters) {
						counter.setDomain(counter.min(), prunedUpperLimit);
					}
				}
			}
		}
		for (Division d : divisionDomainCount.keySet()) {
			List<Match> matches = divisionMatches.get(d.getId());
			List<LocationVariable> locations = getLocationVariables(matches);
			// leave room in each division domain for the matches the other domains need at least
			// (halved, since every match counts for two teams)

			List<DivisionMatchDomainCount> domains = divisionDomainCount.get(d);
			for (int i = 0; i < domains.size(); i++) {
				DivisionMatchDomainCount di = domains.get(i);
				int others = 0;
				for (int j = 0; j < domains.size(); j++) {
					int _others = 0;
					if (i == j) continue;
					DivisionMatchDomainCount dj = domains.get(j);
					_others += dj.count;
					// For example, 10 matches and one other domain with count 3 gives ceil(1.5) =
					// 2, so a cap of 8.
					others += Math.ceil(_others / 2.0);
				}
				Variable counter = new Variable(store, 0, matches.size() - others);
				store.impose(new CountIn(di.getDomain(), locations, counter));
			}
		}
	}
	/**
	 * For each area of any match: if m1 is in the area, m2 must be in it or in a connected area.
	 * Fixed matches and matches without variables are skipped.
	 */
	private void imposeAreaPlacement(Match m1, Match m2, String name) {
		if (fixed.contains(m1)) return;
		if (fixed.contains(m2)) return;
		if (!matches.containsKey(m1) || !matches.containsKey(m2)) return;
		Variable location1 = matches.get(m1).locationVariable;
		Variable location2 = matches.get(m2).locationVariable;

		for (Location area : matchAreas.flatValues()) {
			Set<Location> toAreas = TravelPathImpl.getAllConnectedAreas(area);
			toAreas.add(area);
			store.impose(new IfThen(
					"AreaPlacement"+ name,
					new In(location1, getAreaDomain(area)),
					new In(location2, getAreaDomain(toAreas))
					));
		}
	}

	/**
	 * Applies area placement between a match and each match it feeds, with the fed match as m1.
	 */
	private void imposeAreaPlacement(Match match, String name) {
		List<Match> targets = matchMatches.get(match);
		for (Match target : targets) {
			imposeAreaPlacement(target, match, name);
		}
	}
	/**
	 * Each feeder must finish, rest and travel before each match it feeds, with night rest across
	 * days. In lodging mode fed matches inherit their feeders' areas, and multi-area playoff
	 * matches are limited to mutually connected areas.
	 */
	private void imposePlayoffOrder() {
		List<Match> mList = new ArrayList<>(matchMatches.keySet());
		// Keys are walked in reverse order.
		Collections.reverse(mList);
		for (Match m : mList) {
			List<Match> targets = matchMatches.get(m);
			for (Match target : targets) {
				int rest = getSetting(target, RuleTemplate.Settings.playoffRest).getInt();
				int nightRest = getSetting(target, RuleTemplate.Settings.nightRest).getInt();
				int duration = getMatchLength(target) + getSetting(target, RuleTemplate.Settings.pauseLength).getInt();

				// Rest of 9 or less counts matches: 2 with duration 70 gives 140, and adding the
				// duration requires a 210-minute gap between starts.
				if (rest <= 9) rest *= duration;
				// require is true, so playoff order is never reversed.
				imposeMatchOrder(m, target, rest + duration, "playoff", true);

				if (nightRest > 0) imposeNightRest(m, target, nightRest + duration);
			}
			if (edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
				for (Match target : targets) {
					matchAreas.addAll(target, matchAreas.get(m));
				}
			}
		}
		if (edition.getCup().uses(Cup.Modules.lodgingSchedule)) {
			for (Match match : playoffRoundMatches.flatValues()) {
				// a match fed from several areas keeps them if all are connected to each other,
				// otherwise it is widened with the areas reachable from all of them
				List<Location> original = new ArrayList<>(new HashSet<>(matchAreas.get(match)));

				if (original.isEmpty()) {
					new MatchTimeWrapper(match);
					// no area -> no placement
					continue;
				}
				// A single area needs no widening.
				if (original.size() == 1) continue;
				// Keeps only the areas reachable from every original area.
				Set<Location> areas = TravelPathImpl.getAllConnectedAreas(original.get(0));
				for (int i = 1; i < original.size(); i++) {
					areas.retainAll(TravelPathImpl.getAllConnectedAreas(original.get(i)));
				}
				// The original areas are all mutually connected, so they are kept as they are.
				if (areas.containsAll(original)) {
					imposeAreaPlacement(match, "Original");
					continue;
				}
				if (areas.isEmpty()) {
					Logga.Debug("WARNING", "No areas found to travel between " + (Util.join(new HashSet<Location>(original), "<'name'>", ", ", " and ")));
					continue;
				}
				// Widened to the original areas plus the common reachable ones.
				Set<Location> _areas = new HashSet<>(original);
				_areas.addAll(areas);
				matchAreas.put(match, new ArrayList<Location>(_areas));
				imposeAreaPlacement(match, "Expanded");
			}
		}
	}


    /**
     * Impose playoff round rules
     */
    private void imposePlayoffRules() {
        playoffMatchPairs = new HashMap<Variable, Variable>();
        playoffIsSameDay = new HashMap<Tuple<Variable, Variable>, PrimitiveConstraint>();
        // Fed match to its feeders.
        Map<Match, List<Match>> turnedMatchMatches = Util.turnListMap(matchMatches);
        for(Match m : turnedMatchMatches.keySet()) {
            List<Match> teams = turnedMatchMatches.get(m);
            // Only matches with exactly two feeders.
            if(teams == null || teams.size() != 2)
                continue;
            imposePlayoffRules(m, teams, turnedMatchMatches);
        }
        // Each playoff round on one day, unless its location domains share no value.
        for(List<Match> roundMatches : playoffRoundMatches.values()) {
            Constraint c = isSameDay(roundMatches);
            if(c != null)
                store.impose(c);
        }
    }

    /**
     * Initialize variable domains
     */
    private void initTimeDomain() {
        // The time grid step is the GCD of matchLengths: lengths 60 and 90 give 30, so the grid is
        // 10000, 10030 and so on up to 12880.
        int GCD = Util.GCD(matchLengths);
        Domain GCDDomain = new IntervalDomain();
        for (int i = 10000; i <= 12880; i += GCD) {
            GCDDomain.addDom(i, i);
        }
        // One [time, location] row per match.
        variableMatrix = new Variable[matches.size()][2];
        int i = 0;
        //Gå igenom alla matcher i matches
        for (Match m : matches.keySet()) {
            variableMatrix[i][1] = matches.get(m).locationVariable;
            variableMatrix[i++][0] = matches.get(m).timeVariable;

            // Fixed matches keep their values.
            if (!fixed.contains(m)) {
                store.impose(new In(matches.get(m).timeVariable, GCDDomain));
                List<Location> areas = getAreas(m);
                if (!areas.isEmpty())
                    store.impose(new In("AreaDomain_" + Util.join(areas, "<'name'>", "_", "_"), matches.get(m).locationVariable, getAreaDomain(areas)));
            }
        }
    }

    /**
     * Impose conference round rules (first pass)
     */

    private void imposeConferenceRoundRulesFirst() {
        //Sätta upp bindningsvillkor för alla (grund)matcher
        for (Integer r : conferenceRoundMatches.keySet()) {
            // Sorts the round's matches by arrival, latest first, then builds a greedy order that
            // spreads teams, and stores it reversed.
            List<Match> matches = new ArrayList<Match>(conferenceRoundMatches.get(r));

            Collections.sort(matches, new Comparator<Match>() {
                public int compare(Match o1, Match o2) {
                    return (int) Math.signum(matchArrival.get(o1) - matchArrival.get(o2));
                }
            });
            Collections.reverse(matches);
            List<Match> sortedMatches = new ArrayList<Match>();

            //sorterar matcherna i runda
            CountMap<BaseTeam> teamCount = new CountMap<BaseTeam>();
            // How often each team appears in the round.
            for (Match m : matches) {
                teamCount.increaseAll(getTeams(m));
            }

            sortedMatches.add(matches.remove(0));
            CountMap<BaseTeam> currentTeamCount = new CountMap<BaseTeam>();
            currentTeamCount.increaseAll(getTeams(sortedMatches.get(0)));

            // Picks size - 2 matches after the first; each pick has the lowest highest-count among
            // its teams in the sorted part, with ties going to the higher total count.
            for (int i = 0, matchSize = matches.size(); i < matchSize - 1; i++) {
                int bestCurrentCount = Integer.MAX_VALUE;
                int bestCount = Integer.MAX_VALUE;
                Match bestMatch = null;
                for (Match m : matches) {
                    int currentCount = currentTeamCount.maxCount(getTeams(m));
                    if (currentCount < bestCurrentCount) {
                        bestCurrentCount = currentCount;
                        bestCount = teamCount.totalCount(getTeams(m));
                        bestMatch = m;
                    } else if (currentCount == bestCurrentCount) {
                        int count = teamCount.totalCount(getTeams(m));
                        if (count > bestCount) {
                            bestCurrentCount = currentCount;
                            bestCount = teamCount.totalCount(getTeams(m));
                            bestMatch = m;
                        }
                    }
                }
                sortedMatches.add(bestMatch);
                matches.remove(bestMatch);
                currentTeamCount.increaseAll(getTeams(bestMatch));
            }

            // The last remaining match.
            if (!matches.isEmpty()) {
                sortedMatches.add(matches.remove(0));
            }
            Collections.reverse(sortedMatches);
            conferenceRoundMatches.put(r, sortedMatches);
            }
        // Final-round jitter: matches of a conference's last round start within
        // getFinalRoundJitter minutes of each other.
        for (Category category : categories) {
            RuleTemplate rules = category.getLocal(subcup, edition).getRuleTemplate();
            if (rules.isFinalRoundJitterEnabled()) {
                DataSet ds = getFinalRounds.runQuery(edition, subcup, category);
                while (ds.next()) {
                    int roundId = ds.getInt("roundId");
                    //Gå bara in om runda innehåller konferenomatcher
                    if (conferenceRoundMatches.containsKey(roundId)) {
                        List<Match> matches = new ArrayList<Match>(conferenceRoundMatches.get(roundId));
                        List<Match> matchesFixed = new ArrayList<>(matches);
                        matchesFixed.retainAll(fixed);
                        if (!matches.isEmpty()) {
                            // Used only as a test that a shared day is still possible.
                            Constraint c = isSameDay(matches);
                            if (c != null) {
                                // With two or more fixed matches, the fixed ones leave the
                                // pairing.
                                if (matchesFixed.size() > 1) {
                                    matches.removeAll(fixed);
                                }
                                int wait = rules.getFinalRoundJitter();
                                for (int i = 0, matchSize = matches.size() - 1; i < matchSize; i++) {
                                    for (int j = i + 1, matchSize2 = matches.size(); j < matchSize2; j++) {
                                        Variable time1 = this.matches.get(matches.get(i)).timeVariable;
                                        Variable time2 = this.matches.get(matches.get(j)).timeVariable;
                                        Variable distance = new Variable(store, 0, wait);
                                        // A jitter of 0 records the pair as joint starts for
                                        // IndomainMinExtended.
                                        if (wait == 0) {
                                            playoffMatchPairs.put(time1, time2);
                                        }
                                        Distance dc = new Distance(time1, time2, distance);
                                        dc.id = "Spela den sista omgången i varje runda ihop inom: " + wait + " minuter (" + category.getShortName() + ")";
                                        store.impose(dc);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Rounds that keep their order, grouped by stored rank.
        roundRankMatches = new HashListMap<Integer, Match>();

        for (Integer r : conferenceRoundMatches.keySet()) {
            if (getRuleTemplate(r).maintainRoundOrder()) {
                int rank = getRoundRank(r, true);
                roundRankMatches.addAll(rank, conferenceRoundMatches.get(r));
            }
        }
        List<Integer> ranks = new ArrayList<Integer>(roundRankMatches.keySet());
        Collections.sort(ranks);
        // Needs at least two ranks.
        if (ranks.size() > 1) {
            int fromRank = ranks.get(0);
            List<Match> matches = roundRankMatches.get(fromRank);

            // Within the first rank, every pair is ordered by list position.
            for (int j = 0; j < matches.size(); j++) {
                for (int k = j + 1; k < matches.size(); k++) {


                    imposeInitialMatchOrder(matches.get(j), matches.get(k));


                }
            }


            for (int i = 1; i < ranks.size(); i++) {

                int toRank = ranks.get(i);
                matches = roundRankMatches.get(toRank);


                System.err.println(Util.join(matches, "<'category.shortName'>", ", ", ", "));

                for (int j = 0; j < matches.size(); j++) {
                    for (int k = j + 1; k < matches.size(); k++) {

                        imposeInitialMatchOrder(matches.get(j), matches.get(k));
                    }
                }
                // Each match of the previous rank comes before each match of the next.
                for (Match from : roundRankMatches.get(fromRank)) {
                    for (Match to : roundRankMatches.get(toRank)) {

                        imposeInitialMatchOrder(from, to);

                    }
                }
                fromRank = toRank;

            }
        }
        // A conference's tabu days are forbidden for its free matches.
        for (Integer divisionId : conferenceMatches.keySet()) {
            ConferenceDayWrapper cdw = new ConferenceDayWrapper(divisionId, edition.getId());
            Domain domain = getDomain(cdw.getTabuDays());

            if (!domain.isEmpty()) {
                for (Match m : conferenceMatches.get(divisionId)) {
                    if (fixed.contains(m))
                        continue;
                    Variable location = matches.get(m).locationVariable;
                    Constraint c = new Not("CONFERENCETABOO (Division: " +
                            new Nameable(EntityFactory.get(divisionId))
                                    .getName().format("<'category.name'> <'name'> <'suffix'>") + " .. tabudays: " + cdw.getTabuDays() + ")",
                            new In(location, domain));
                    store.impose(c);
                }
            }
        }
    }

    /**
     * Impose conference round rules (second pass)
     */
    private void imposeConferenceRoundRulesSecond() {
        // Puts each conference round on one day, except under single-conference templates or when
        // arrival cut a match's days.
        for (Map.Entry<Integer, List<Match>> entry : conferenceRoundMatches.entrySet()) {
            List<Match> matches = entry.getValue();
            int roundId = entry.getKey();
            if (matches.isEmpty() || getRuleTemplate(roundId).getSingleConference())
                continue;

            // A round with an arrival-cut match stays free to spread over days.
            if (!Util.containsAny(arrivalMatches, matches)) {
                Constraint c = isSameDay(matches);
                if (c != null) {
                    store.impose(c);
                }
            }
        }
    }

    /**
     * Impose the order of two matches
     */
    private void imposeInitialMatchOrder(Match from, Match to) {
        // On a shared day, from starts no later than to; at equal starts from takes the lower
        // location value, otherwise from's start plus duration must not pass to's start. Nothing
        // is required across days.
        if (fixed.contains(from) || fixed.contains(to))
            return;
        if (!matches.containsKey(from) || !matches.containsKey(to))
            return;
        Variable time1 = matches.get(from).timeVariable;
        Variable time2 = matches.get(to).timeVariable;
        Variable location1 = matches.get(from).locationVariable;
        Variable location2 = matches.get(to).locationVariable;
        PrimitiveConstraint isSameDay = isSameDay(location1, location2);
        XeqY eq = new XeqY(time1, time2);
        XlteqY lteq = new XlteqY(time1, time2);
        int duration = getMatchLength(from) + getSetting(from, RuleTemplate.Settings.pauseLength).getInt();
        XplusClteqZ lt = new XplusClteqZ(time1, duration, time2);
        XltY ltLocation = new XltY(location1, location2);
        // Equal start needs a lower location; otherwise the full gap applies.
        IfThenElse ite = new IfThenElse(eq, ltLocation, lt);
        store.impose(new IfThen("MAINTAIN_ROUND_ORDER_1", isSameDay, lteq));
        store.impose(new IfThen("MAINTAIN_ROUND_ORDER_2", isSameDay, ite));
    }

    /**
     * Marks teams that sit out a conference round and reports them to the listener.
     */
    private void initConferenceMatchTeamShit(ProgressListener pl) {
        // For each conference, walks its ordered matches counting each team's rounds. When two
        // teams meet with unequal counts and the lower count is not 0, the lower team sat out a
        // round; that is recorded and announced, and both counts become the higher count plus 1.
        if (hasImplicitRound == null) {
            hasImplicitRound = new HashMatrix<BaseTeam, Match, Boolean>();
            for(int cid : conferenceMatches.keySet()) {
                CountMap<BaseTeam> matchCounts = new CountMap<BaseTeam>();
                List<Match> matches = orderMatches(this.conferenceMatches.get(cid));
                if(fixed.containsAll(matches))
                    continue;

                for(Match m : matches) {
                    List<BaseTeam> teams = this.getTeams(m);
                    if(teams.size()==2) {
                        int count_home = matchCounts.get(teams.get(0));
                        int count_away = matchCounts.get(teams.get(1));
                        // A with 2 and B with 1: B sat out, and both become 3.
                        if(count_home < count_away) {
                            if(count_home!=0) {
                                hasImplicitRound.put(teams.get(0), m, true);

                                pl.message(common.T.T("Lag som står över runda"), ProgressListener.ProgressPriority.Information, common.T.T(
                                    "X står över en runda och tillåts därför ha en längre vila och längre speldag än normalt",
                                    teams.get(0).getName().format(Context.getContext().getCup().getFormats().format("<*'baseTeam_simple'*> <'category.shortName'>"))), null);
                            }
                            matchCounts.put(teams.get(0), count_away+1);
                            matchCounts.put(teams.get(1), count_away+1);
                        } else if(count_away < count_home) {
                            if(count_away!=0) {
                                hasImplicitRound.put(teams.get(1), m, true);
                                pl.message(common.T.T("Lag som står över runda"), ProgressListener.ProgressPriority.Information, common.T.T(
                                    "X står över en runda och tillåts därför ha en längre vila och längre speldag än normalt",
                                    teams.get(1).getName().format(Context.getContext().getCup().getFormats().format("<*'baseTeam_simple'*> <'category.shortName'>"))), null);
                            }
                            matchCounts.put(teams.get(0), count_home+1);
                            matchCounts.put(teams.get(1), count_home+1);
                        } else {
                            matchCounts.increase(teams.get(0));
                            matchCounts.increase(teams.get(1));
                        }
                    }
                }
            }
        }
    }



    /**
     * Sorts matches by round rank, and by rank within the round for matches of the same round.
     */
    private List<Match> orderMatches(List<Match> matches) {
        List<Match> sorted = new ArrayList<Match>(matches);
        Collections.sort(sorted, new Comparator<Match>() {
            @Override
            public int compare(Match o1, Match o2) {
                int r1 = o1.getRoundId();
                int r2 = o2.getRoundId();
                int rrank1 = getRoundRank(r1, getRuleTemplate(r1).maintainRoundOrder() || getRuleTemplate(r1).maintainRoundRank());
                int rrank2 = getRoundRank(r2, getRuleTemplate(r2).maintainRoundOrder() || getRuleTemplate(r2).maintainRoundRank());
                // Within a round by roundRank, otherwise by the computed round rank.
                if (r1 == r2) {
                    List<Match> round = conferenceRoundMatches.get(r1);
                    return o1.getRoundRank() - o2.getRoundRank();
                } else
                    return rrank1 - rrank2;
            }
        });
        return sorted;
    }


    /**
     * Per team: one location per day, all matches on one day, consecutive order with rest, and
     * extra rest, each from the team's first match's settings. After propagation come max rest and
     * daily play time, then the one-arena cross rule, then pseudo teams, ConferenceTeams and
     * pseudo stage teams.
     */
    private void imposeTeamMatchOrder() throws FailedSchedulingException {
        for (Team team : teamMatches.keySet()) {
            if (getSetting(teamMatches.get(team).get(0), RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
                oneArenaForTeams = true;
                imposeSameDayLocation(teamMatches.get(team), team);
            }

            // When one day is required and impossible, scheduling stops with an error naming the
            // team.
            if (getSetting(teamMatches.get(team).get(0), RuleTemplate.Settings.oneDayForTeams).isTrue()) {
                Constraint c = isSameDay(teamMatches.get(team));
                if (c == null)
                    throw new FailedSchedulingException(common.T.T("Matcherna som X spelar kan inte läggas på samma dag. Det går därför inte att skapa ett schema!", team.getName()
                            .format("<'category.shortName'> <key='name'><key='textSuffix' pre=' '><key='suffix' pre=' '>")), null, null, null, size);
                store.impose(c);
            }

            // require and max are false: the order may flip around a fixed match, and max rest is
            // handled later.
            imposeMatchOrder(orderMatches(teamMatches.get(team)), false, false);

            // Extra rest: 2 with duration 70 gives 140 + 70 = 210.
            int extraRest = getSetting(teamMatches.get(team).get(0), RuleTemplate.Settings.extraGroupRest).getInt();
            if (extraRest > 0) {
                int duration = getMatchLength(teamMatches.get(team).get(0)) + getSetting(teamMatches.get(team).get(0), RuleTemplate.Settings.pauseLength).getInt();
                if (extraRest <= 9) // small values count matches, larger ones count minutes
                    extraRest *= duration;
                extraRest += duration;
                imposeExtraRest(orderMatches(teamMatches.get(team)), extraRest);
            }
        }
        // Propagates before the relaxed trials in imposeMaxMatchWait, which read current bounds.
        store.consistency();
        for (Team team : teamMatches.keySet()) {
            imposeMaxRestOrder(orderMatches(teamMatches.get(team)), team.getDivision(), team);
        }

        // For a match between two teams: if other matches of each team land on the same day at
        // different locations, this match may not be on that day.
        if (oneArenaForTeams) {
            for(Match match : conferenceRoundMatches.flatValues()) {

                if(getSetting(match, RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
                    List<BaseTeam> teams = getTeams(match);
                    if(fixed.contains(match) || teams.size() != 2)
                        continue;
                    BaseTeam team1 = teams.get(0);
                    BaseTeam team2 = teams.get(1);
                    List<Match> team1Matches = teamMatches.get(team1);
                    List<Match> team2Matches = teamMatches.get(team2);
                    Variable matchLocation = matches.get(match).locationVariable;
                    for(Match team1Match : team1Matches) {
                        for(Match team2Match : team2Matches) {
                            if(team1Match.equals(match) || team2Match.equals(match))
                                continue;

                            for(Domain d : dayDomains.values()) {
                                Variable location1 = matches.get(team1Match).locationVariable;
                                Variable location2 = matches.get(team2Match).locationVariable;
                                if(location1.domain.intersect(d).isEmpty() || location2.domain.intersect(d).isEmpty())
                                    continue;
                                In in1 = new In(location1, d);
                                In in2 = new In(location2, d);
                                And sameDay = new And(in1, in2);
                                Not notSameLocation = new Not("TeamOrder1", isSameLocation(location1, location2));
                                IfThen implication = new IfThen(new And(sameDay, notSameLocation), new Not("TeamOrder2", new In(matchLocation, d)) {
                                    @Override public void consistency(Store store) {
                                        super.consistency(store);
                                    }
                                });
                                store.impose(implication);
                            }
                        }
                    }
                }
            }
        }

        // Pseudo teams keep strict order, require true, with max wait.
        for (PseudoTeam team : pseudoTeamMatches.keySet()) {
            if (getSetting(pseudoTeamMatches.get(team).get(0), RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
                imposeSameDayLocation(pseudoTeamMatches.get(team), team);
            }
            imposeMatchOrder(pseudoTeamMatches.get(team), false, true);
        }


        // ConferenceTeams follow the rules of real teams.
        for (ConferenceTeam team : conferenceTeamMatches.keySet()) {
            if (team.getLocalCategory().getRuleTemplate().getOneArenaForTeams()) {
                imposeSameDayLocation(conferenceTeamMatches.get(team), team);
            }
            imposeMatchOrder(orderMatches(conferenceTeamMatches.get(team)), false, false);
        }
        store.consistency();
        for (ConferenceTeam team : conferenceTeamMatches.keySet()) {
            imposeMaxRestOrder(orderMatches(conferenceTeamMatches.get(team)), team.getDivision(), team);
        }

        for (PseudoStageTeam team : pseudoStageTeamMatches.keySet()) {
            if (getSetting(pseudoStageTeamMatches.get(team).get(0), RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
                imposeSameDayLocation(pseudoStageTeamMatches.get(team), team);
            }
            imposeMatchOrder(pseudoStageTeamMatches.get(team), false, true);
        }
    }

	/**
	 * Turns each int into a variable fixed to it, for the Cumulative arguments.
	 */
	private class VariableConverter implements Util.Converter<Integer, Variable> {

		@Override
		public Variable convert(Integer s) {
			return new Variable(store, s, s);
		}
	}

	/**
	 * Daily play time and maximum rest between consecutive matches, both read from the first
	 * match's template.
	 */
	private void imposeMaxRestOrder(List<Match> matches, Division division, BaseTeam team) {

		Match lastMatch = null;

		int duration = getMatchLength(matches.get(0))
				+ getSetting(matches.get(0), RuleTemplate.Settings.pauseLength).getInt();

		// 9 or less counts matches; the result becomes the largest gap between first and last
		// start, so 3 matches of 70 give 210 - 70 = 140.
		int maxDayPlayTime = getSetting(matches.get(0), RuleTemplate.Settings.maxDayPlayTime).getInt();

		if (maxDayPlayTime > 0) {

			// Values of 9 or less are counted in matches instead of minutes
			if (maxDayPlayTime <= 9)
				maxDayPlayTime *= duration;

			maxDayPlayTime -= getMatchLength(matches.get(0));
			maxDayPlayTime -= getSetting(matches.get(0), RuleTemplate.Settings.pauseLength).getInt();

			int rest = getSetting(matches.get(0), RuleTemplate.Settings.groupRest).getInt();
			if (rest <= 9)
				rest *= duration;

			int extraMatchTime = 0;
			int expectedMatchCount = Integer.MAX_VALUE;

			// When enabled, pairs spanning extra matches get duration plus rest more. The expected
			// count is the conference's matchLimit, or size - 1 times vsCount.
			if (getSetting(matches.get(0), RuleTemplate.Settings.adjustMaxDayPlayTimeForImplicitRounds).isTrue()) {

				extraMatchTime = duration + rest;

				if (division instanceof Conference) {
					Conference c = (Conference) division;
					int limit = c.getSetting("matchLimit").getInt();
					if (limit > 0) {
						expectedMatchCount = limit;
					} else {
						// For example, 5 teams with vsCount 2 expect 8 matches.
						expectedMatchCount = c.size() - 1;
						int vsCount = c.getSetting("vsCount").getInt();
						if (vsCount == 0) {
							vsCount = c.getLocalCategory().getRuleTemplate().getSetting(RuleTemplate.Settings.vscount).getInt();
						}
						expectedMatchCount *= Math.max(vsCount, 1);
					}
				}
			}

			imposeSameDayMaxPlayTime(matches, team, maxDayPlayTime, extraMatchTime, expectedMatchCount);
		}

		for (Match match : matches) {

			if (lastMatch != null) {

				int maxRest = getSetting(match, RuleTemplate.Settings.maxGroupRest).getInt();

				if (maxRest > 0) {

					if (maxRest <= 9)
						maxRest *= duration;

					// After a sat-out round, max rest is at least twice the rest plus length plus
					// pause.
					if (getSetting(matches.get(0), RuleTemplate.Settings.adjustMaxRestForImplicitRounds).isTrue()) {

						boolean shouldCompensateForMissingRound = isMissingRound(lastMatch, match, team, pl);

						if (shouldCompensateForMissingRound) {
							int rest = getSetting(matches.get(0), RuleTemplate.Settings.groupRest).getInt();
							if (rest <= 9)
								rest *= duration;

							int _maxRest = rest * 2 + getMatchLength(match)
									+ getSetting(matches.get(0), RuleTemplate.Settings.pauseLength).getInt();
							maxRest = Math.max(maxRest, _maxRest);
							System.err.println(maxRest);
						}
					}

					// relax true: a failing cap is widened with a warning.
					imposeMaxMatchWait(lastMatch, match, maxRest, duration, true);
				}
			}

			lastMatch = match;
		}
	}

	/**
	 * Consecutive pairs: a rest + duration gap, an optional max wait, night rest, and arrival
	 * information passed forward.
	 */
	private void imposeMatchOrder(List<Match> matches, boolean require, boolean max) {

		Match lastMatch = null;

		for (Match match : matches) {

			if (lastMatch != null) {

				int rest = getSetting(match, RuleTemplate.Settings.groupRest).getInt();
				int nightRest = getSetting(match, RuleTemplate.Settings.nightRest).getInt();
				int duration = getMatchLength(match) + getSetting(match, RuleTemplate.Settings.pauseLength).getInt();

				// Rest of 9 or less counts matches.
				if (rest <= 9)
					rest *= duration;

				if (max) {
					int maxRest = getSetting(match, RuleTemplate.Settings.maxGroupRest).getInt();
					if (maxRest > 0) {
						if (maxRest <= 9)
							maxRest *= duration;
						imposeMaxMatchWait(lastMatch, match, maxRest, duration, false);
					}
				}

				imposeMatchOrder(lastMatch, match, rest + duration, "team", require);

				if (nightRest > 0) {
					imposeNightRest(lastMatch, match, nightRest + duration);
				}

				// Determine possible days a team could be present given its first possible day at the arena.
				expandLocationVariableArrivalDayDomain(lastMatch, match);
			}

			lastMatch = match;
		}
	}

	/**
	 * Requires at least one consecutive pair on the same day with starts at least extraRest apart.
	 */
	private void imposeExtraRest(List<Match> matches, int extraRest) {

		Match lastMatch = null;

		if (fixed.containsAll(matches)) {
			// everything has been pre-determined
			return;
		}

		ArrayList<PrimitiveConstraint> ands = new ArrayList<>();

		for (Match match : matches) {

			if (lastMatch != null) {

				Variable time1 = this.matches.get(lastMatch).timeVariable;
				Variable time2 = this.matches.get(match).timeVariable;
				Variable location1 = this.matches.get(lastMatch).locationVariable;
				Variable location2 = this.matches.get(match).locationVariable;

				PrimitiveConstraint isSameDay = isSameDay(location1, location2);

				// t1 + extraRest <= t2 and d1 = d2
				XplusClteqZ withinDay = new XplusClteqZ(time1, extraRest, time2);

				ands.add(new And(isSameDay, withinDay));
			}

			lastMatch = match;
		}

		store.impose(new Or(ands));
	}

	/**
	 * Matches of dependent teams that share a day must start between rest + duration and 2880
	 * minutes apart.
	 */
	private void imposeTeamDependencies() {

		Logga.Debug("JaCoP", "Imposing " + teamDependenceMatches.size() + " team dependencies");

		for (TeamDependence td : teamDependenceMatches.keySet()) {

			EditionSettings settings = edition.getEditionSettings();

			if (settings.isTeamDependenciesUsedInSchedule(td)) {

				List<Match> matches = teamDependenceMatches.get(td);
				int rest = settings.getTeamDependencyRest(td);

				if (!fixed.containsAll(matches)) {
					pl.message(T.T("Lagrelationer"), ProgressListener.ProgressPriority.Information, T.T("Använder lagrelation (minsta vila X min) mellan Y", rest,
							Util.join(
									td.getTeams(),
									Context.getContext().getCup().getFormats().format("<*'team_simple'*> <'category.shortName'>"),
									", ",
									T.T(" och "))),
							null);
				}

				for (int i = 0; i < matches.size(); i++) {
					for (int j = i + 1; j < matches.size(); j++) {

						Match m1 = matches.get(i);
						Match m2 = matches.get(j);

						int duration = getMatchLength(m1) + getSetting(m1, RuleTemplate.Settings.pauseLength).getInt();

						// Ensure matches are different, scheduled and they aren't both fixed already.
						if (m1.equals(m2) || fixed.contains(m1) && fixed.contains(m2)
								|| !this.matches.containsKey(m1) || !this.matches.containsKey(m2)) {
							continue;
						}

						Variable time1 = this.matches.get(m1).timeVariable;
						Variable time2 = this.matches.get(m2).timeVariable;
						Variable location1 = this.matches.get(m1).locationVariable;
						Variable location2 = this.matches.get(m2).locationVariable;

						PrimitiveConstraint isSameDay = isSameDay(location1, location2);

						// Rest 60 and duration 70 need at least 130 minutes between starts.
						store.impose(new IfThen("TeamDependenyMatchOrder", isSameDay, new Distance(time1, time2, new Variable(store, rest + duration, 24 * 60 * 2))));

						jointMatches.add(time2, Tuple.create(isSameDay, time1));
					}
				}
			}
		}
	}

	/**
	 * Passes the arrival pair of a team's earlier match on to its next match.
	 */
	private void expandLocationVariableArrivalDayDomain(Match lastMatch, Match nextMatch) {

		Variable location1 = matches.get(lastMatch).locationVariable;
		Variable location2 = matches.get(nextMatch).locationVariable;

		if (this.locationVariableArrivalDayDomains.containsKey(location1)) {

			if (!this.locationVariableArrivalDayDomains.containsKey(location2)) {

				// The same Tuple instance is stored, so later changes through either key affect
				// both.
				this.locationVariableArrivalDayDomains.put(location2, this.locationVariableArrivalDayDomains.get(location1));

			} else {

				Tuple<Domain, Integer> lastTuple = this.locationVariableArrivalDayDomains.get(location1);
				Tuple<Domain, Integer> nextTuple = this.locationVariableArrivalDayDomains.get(location2);

				// Unions the day domains and keeps the later time slot.
				nextTuple.getFirst().addDom(lastTuple.getFirst());

				nextTuple.setSecond(Math.max(nextTuple.getSecond(), lastTuple.getSecond()));
			}
		}
	}

	/**
	 * A pseudo team's match comes after every match of its pseudo division, with inter-stage rest,
	 * max rest and night rest.
	 */
	private void imposePseudoTeamMatchOrder() {
		for (PseudoTeam team : pseudoTeamMatches.keySet()) {
			for (Match match : pseudoTeamMatches.get(team)) {
				int rest = getSetting(match, RuleTemplate.Settings.interStageRest).getInt();
				int nightRest = getSetting(match, RuleTemplate.Settings.nightRest).getInt();
				int maxRest = getSetting(match, RuleTemplate.Settings.maxInterStageRest).getInt();
				int duration = getMatchLength(match) + getSetting(match, RuleTemplate.Settings.pauseLength).getInt();

				if (rest <= 9)
					rest *= duration;

				List<Match> pseudoMatches = conferenceMatches.get(team.getPseudoDivision().getId());

				for (Match pseudoMatch : pseudoMatches) {
					imposeMatchOrder(pseudoMatch, match, rest + duration, "pseudoTeam", true);

					if (maxRest > 0) {
						if (maxRest <= 9)
							maxRest *= duration;
						imposeMaxMatchWait(pseudoMatch, match, maxRest, duration, false);
					}

					if (nightRest > 0) {
						imposeNightRest(pseudoMatch, match, nightRest + duration);
					}
				}
			}
		}

		// Pseudo stage teams wait for every division of their category at that stage.
		for (PseudoStageTeam team : pseudoStageTeamMatches.keySet()) {
			for (Match match : pseudoStageTeamMatches.get(team)) {
				int rest = getSetting(match, RuleTemplate.Settings.interStageRest).getInt();
				int nightRest = getSetting(match, RuleTemplate.Settings.nightRest).getInt();
				int maxRest = getSetting(match, RuleTemplate.Settings.maxInterStageRest).getInt();
				int duration = getMatchLength(match) + getSetting(match, RuleTemplate.Settings.pauseLength).getInt();

				if (rest <= 9)
					rest *= duration;

				ConferenceStage stage = team.getConferenceStage();
				LocalCategory category = team.getCategory().getLocal(subcup, edition, stage);

				for (Division d : category.getDivisions()) {

					List<Match> pseudoMatches = conferenceMatches.get(d.getId());

					for (Match pseudoMatch : pseudoMatches) {
						imposeMatchOrder(pseudoMatch, match, rest + duration, "pseudoStageTeam", true);

						if (maxRest > 0) {
							if (maxRest <= 9)
								maxRest *= duration;
							imposeMaxMatchWait(pseudoMatch, match, maxRest, duration, false);
						}

						if (nightRest > 0) {
							imposeNightRest(pseudoMatch, match, nightRest + duration);
						}
					}
				}
			}
		}
	}

	/**
	 * Same argument order as cumulativePartLocations in imposeScheduleConstraints (locations,
	 * resources, durations), but over every match with a bound of up to 14400 instead of 2880.
	 */
	private void imposeLocationCumulative(List<TimeVariable> times, List<LocationVariable> locations) {

		this.superTimeLimit = new Variable(store, 0, 24 * 60 * 10);

		List<Integer> durations = getDurations(times);
		List<Integer> resources = getResources(locations);

		Cumulative cumulative = new Cumulative(locations, Util.convertList(resources, new VariableConverter()), Util.convertList(durations, new VariableConverter()), superTimeLimit,
				false);

		store.impose(cumulative);
	}

	/**
	 * Settings come from the match's own rule template.
	 */
	private Setting getSetting(Match match, RuleTemplate.Settings setting) {
		return match.getRuleTemplate().getRuleSetting(setting);
	}

	/**
	 * Match length for the match's stage, without pause.
	 */
	private int getMatchLength(Match match) {
		int stageRank = getDivision(match).getStage().getRank();
		return match.getRuleTemplate().getMatchLengths().getForStage(stageRank);
	}

	/**
	 * Combines match locations with every fixed block into one DomainWeightDistribution, then
	 * builds the heuristics and selectLocations. The location and weight lists must stay aligned
	 * index by index.
	 */
	private void initSelectChoicePoints(List<TimeVariable> times, List<LocationVariable> locations) {

		// Determine all unique opening hour starts
		Tuple<List<TimeVariable>, List<LocationVariable>> _oot = splitMatchVariables(openingHourBlocks.values());
		List<TimeVariable> ootimes = _oot.getFirst();
		List<LocationVariable> oolocations = _oot.getSecond();

		// Determine all unique arena blocks used for different location types (must be within a location)
		List<ScheduleVariables> list = new ArrayList<>();
		for (List<ScheduleVariables> part : differentSizeBlocks.values()) {
			list.addAll(part);
		}

		Tuple<List<TimeVariable>, List<LocationVariable>> _dtt = splitMatchVariables(list);
		List<TimeVariable> dttimes = _dtt.getFirst();
		List<LocationVariable> dtlocations = _dtt.getSecond();

		// Determine all unique arena blocks used for match items
		List<ScheduleVariables> a = Util.join(scheduleItemBlocks.values());

		Tuple<List<TimeVariable>, List<LocationVariable>> _a = splitMatchVariables(a);
		List<TimeVariable> itemTimes = _a.getFirst();
		List<LocationVariable> itemLocations = _a.getSecond();

		// Location variables: matches, opening blocks, other-size blocks, closing-hour variables,
		// items.
		List<Variable> dwdVariables = new ArrayList<>(locations);
		dwdVariables.addAll(oolocations);
		dwdVariables.addAll(dtlocations);
		dwdVariables.addAll((Collection) Util.split(closingHourBlocks.values()).getFirst());
		dwdVariables.addAll(itemLocations);

		// Weights in the same order: durations, then closing minutes.
		List<Integer> dwdWeights = new ArrayList<>(getDurations(times));
		dwdWeights.addAll(getDurations(ootimes));
		dwdWeights.addAll(getDurations(dttimes));
		dwdWeights.addAll((Collection) Util.split(closingHourBlocks.values()).getSecond());
		dwdWeights.addAll(getDurations(itemTimes));

		// floatingGroundVariables gives start minutes for fixed variables.
		DomainWeightDistribution dwd = new DomainWeightDistribution(dwdVariables, dwdWeights, this.floatingGroundVariables);
		store.impose(dwd.getConstraint());

		sde = new SmallestDomainExtended(dwd);
		sdeog = new SmallestDomainExtendedOnlyGround(dwd);

		se = new LargestElevation(dwd);

		smog = new SmallestMinOrGround(dwd);

		// Fixed order from round-order matches.
		ilo = new InListOrder(this.roundRankMatches.flatValues());

		// Pairs with jitter 0 get joint-start handling.
		idme = new IndomainMinExtended(this.playoffMatchPairs, this.playoffIsSameDay, dwd);

		dmu = new DomainMostUsed(dwd);

		// Arrival and departure pairs go in as bad domains.
		dmu.setDomainValues(domainValues);
		dmu.setBadDomains(locationVariableArrivalDayDomains);
		dmu.setBadDomains(locationVariableDepartureDayDomains);
		dmu.setCountOrder(ido);
		dmu.setFixedOrder(this.roundRankMatches.flatValues(), matches);

		tdo.setIndomain(dmu);
		ido.setIndomain(dmu);

		// Stage rank 2 gets 1000, rank 3 gets 100, rank 1 gets 10, others 0.
		pStage = new BestDomainByPriority.Priority() {

			@Override
			public int getPriority(Variable variable) {

				Match match = getMatch(variable);

				if (match != null) {

					if (!matchStageRankCache.containsKey(match)) {
						int rank = getDivision(match).getStage().getRank();
						matchStageRankCache.put(match, rank);
					}

					int rank = matchStageRankCache.get(match);
					switch (rank) {
						case 1:
							return 10;
						case 2:
							return 1000;
						case 3:
							return 100;
						default: return 0;
					}
				}

				return 0;
			}
		};

		// 2 << min(22, max(0, (age - 10) * 2)): age 12 gives 32, age 10 or less gives 2, age 21 or
		// more gives 8388608.
		pAge = new BestDomainByPriority.Priority() {

			@Override
			public int getPriority(Variable variable) {

				Match match = getMatch(variable);

				if (match != null) {

					if (!matchAgeCache.containsKey(match)) {
						int age = getDivision(match).getLocalCategory().getAge();
						matchAgeCache.put(match, age);
					}

					int age = matchAgeCache.get(match);
					int value = 2 << Math.min(22, Math.max(0, (age - 10) * 2));
					return value;
				}

				return 0;
			}
		};

		// Quality of a value, 0 when unknown.
		dv = new BestDomainByPriority.DomainValue() {
			@Override
			public int getValue(int domain) {
				return Util.coalesce(domainValues.get(domain), 0);
			}
		};

		// compare returns right minus left, the reverse of ascending age.
		ageCV = new ComparatorVariable() {
			@Override
			public float metric(Variable variable) {

				Match match = getMatch(variable);

				if (match != null) {
					if (!matchAgeCache.containsKey(match)) {
						int age = getDivision(match).getLocalCategory().getAge();
						matchAgeCache.put(match, age);
					}

					return matchAgeCache.get(match);
				}

				return 0;
			}

			@Override
			public int compare(Variable leftVar, Variable rightVar) {
				return (int) (metric(rightVar) - metric(leftVar));
			}

			@Override
			public int compare(float metric, Variable var) {
				return (int) (metric(var) - metric);
			}
		};

		// Its variable array is the locations list, whose order
		// extractLocationVariableMapFromSolution relies on.
		selectLocations = new SimpleSelect(locations.toArray(new Variable[0]),
				dmu,
				sde,
				sdeog,
				ido,
				tdo,
				new MatchRank(dmu),
				new LargestVariableValue(this.locationVariableArrivalDayDomains, dmu),
				new BestDomainByPriority(dmu, pStage, dv),
				new BestDomainByPriority(dmu, pAge, dv));
	}

	/**
	 * Recovers the match owning a time or location variable; blocks and other variables give null.
	 */
	private Match getMatch(Variable v) {
		ScheduleVariables variables = null;

		if (v instanceof TimeVariable) {
			variables = ((TimeVariable) v).variables;
		}
		if (v instanceof LocationVariable) {
			variables = ((LocationVariable) v).variables;
		}

		if (variables != null && variables instanceof MatchVariables) {
			return ((MatchVariables) variables).match;
		}

		return null;
	}




	/**
	 * One SimpleMatrixSelect per day over its matrix, with idme choosing values and a chain of
	 * comparators. groupAgeCategories switches to a chain with ageCV.
	 */
	private void initSelectChoicePoints(ProgressListener p) {
		selectTimes = new LinkedHashMap<EditionDay, SimpleMatrixSelect>();
		// maximizeRest starts true, so AlreadyScheduled receives false.
		AlreadyScheduled as = new AlreadyScheduled(!maximizeRest, jointMatches);
		dmu.setInitialSolution(initialSolution);
		for (EditionDay day : variableMatrixes.keySet()) {
			SimpleMatrixSelect daySelect = null;

			if (groupAgeCategories)
				daySelect = new SimpleMatrixSelect(
						variableMatrixes.get(day), p, 
						idme, dmu, 
						Tuple.create(smog, 0), Tuple.create(as, 0), Tuple.create(ageCV, 1),
						Tuple.create(new SmallestDomain(), 0), Tuple.create(sde, 1), Tuple.create(sdeog, 1),
						Tuple.create(ido, 1), Tuple.create(tdo, 1),
						Tuple.create(new BestDomainByPriority(dmu, pStage, dv), 1));
			else
				daySelect = new SimpleMatrixSelect(
						variableMatrixes.get(day), p, 
						idme, dmu, 
						Tuple.create(smog, 0),
						Tuple.create(new SmallestDomain(), 0),
						Tuple.create(new LargestVariableValue(locationVariableArrivalDayDomains, dmu), 1),
						Tuple.create(as, 0), Tuple.create(se, 1), Tuple.create(sde, 1), Tuple.create(sdeog, 1),
						Tuple.create(ido, 1), Tuple.create(tdo, 1),
						Tuple.create(new BestDomainByPriority(dmu, pStage, dv), 1),
						Tuple.create(new BestDomainByPriority(dmu, pAge, dv), 1));

			selectTimes.put(day, daySelect);
		}
	}

	/**
	 * Groups matches by their first-solution value, records that value as initialSolution, and
	 * lists free matches by day and category. locations must be the list handed to selectLocations
	 * so indexOf matches the solution array.
	 */
	private void extractLocationVariableMapFromSolution(List<LocationVariable> locations, int[] solution) {
		locationVariableMap = new HashListMap<Integer, MatchVariables>();
		locationCountMap = new HashMap<Integer, Integer>();

		dayCategoryVariableMap = new HashListMap<Tuple<EditionDay,Category>, MatchVariables>();
		initialSolution = new HashMap<Variable, Integer>();
		for (Match match : matches.keySet()) {
			MatchVariables tuple = matches.get(match);
			int variableIndex = locations.indexOf(tuple.locationVariable);
			locationVariableMap.add(solution[variableIndex], tuple);
			initialSolution.put(tuple.locationVariable, solution[variableIndex]);
			// Fixed matches stay out of the parallel-game cap.
			if (!fixed.contains(match))
				for (EditionDay day : dayDomains.keySet())
					if (dayDomains.get(day).contains(solution[variableIndex]))
						dayCategoryVariableMap.add(Tuple.create(day, matchCategories.get(match)), tuple);

			// Counts matches per value.
			if (!locationCountMap.containsKey(solution[variableIndex]))
				locationCountMap.put(solution[variableIndex], 1);
			else
				locationCountMap.put(solution[variableIndex], 1 + locationCountMap.get(solution[variableIndex]));
		}
	}

	private void imposeLocationConstraints(List<LocationVariable> locationVariables) {
	}

	/**
	 * For each auto day, splits each area's values into groups, constrains each group, and builds
	 * the sorted matrix for the day, then caps parallel games per category and day.
	 */
	private void imposeTimeConstraints() {
		endOfDays = new HashMatrix<Location, EditionDay, Variable>();
		variableMatrixes = new LinkedHashMap<EditionDay, Variable[][]>();
		int GCD = Util.GCD(matchLengths);
		Domain GCDDomain = new IntervalDomain();
		for (int i = 10000; i <= 12880; i += GCD)
			GCDDomain.addDom(i, i);

		for (EditionDay day : dayDomains.keySet()) {
			Domain dd = dayDomains.get(day);
			Setting autoSchedule = day.getSetting("AutoSchedule");
			if (!autoSchedule.isTrue(true)) continue;
			// Earth and area-feature locations are expanded to their children; other locations
			// stand alone.
			List<Location> areaset = LocationImpl.getAreas(
					edition.getCup());
			List<MatchVariables> dayVariables = new ArrayList<MatchVariables>();
			for (Location area : areaset) {
				List<Location> areaLocations = new ArrayList<Location>();
				if (area.equals(LocationImpl.getEarth())) {
					areaLocations.addAll(area.getChildren(LocationImpl.class, edition));
				} else
					if (area.supportsFeature(Capability.Feature.Area)) {
						areaLocations.addAll(area.getChildren(LocationImpl.class, edition));
					} else {
						areaLocations.add(area);
					}

				List<Tuple<Domain, Integer>> areaDomains = new ArrayList<Tuple<Domain,Integer>>();
				Domain areaDayDomain = new IntervalDomain();
				// Values of the area's locations on this day.
				for (Location areaLocation : areaLocations) {
					if (locationDomains.containsKey(areaLocation)) {
						Domain locationDayDomain = locationDomains.get(areaLocation).intersect(dd);
						areaDayDomain.addDom(locationDayDomain);
					}
				}
				// Larger areas are split into two or three parts, each constrained separately
				if (areaDayDomain.getSize() < 21) {

					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain, area, day));

				} else if (areaDayDomain.getSize() < 30) {
					// Values go in ascending order into the first group until it exceeds half, so
					// 24 values split 13 and 11.
					Domain areaDayDomain1 = new IntervalDomain();
					Domain areaDayDomain2 = new IntervalDomain();
					for (ValueEnumeration ve = areaDayDomain.valueEnumeration(); ve.hasMoreElements();) {
						int next = ve.nextElement();
						if (areaDayDomain1.getSize() > areaDayDomain.getSize() / 2)
							areaDayDomain2.addDom(next, next);
						else
							areaDayDomain1.addDom(next, next);

					}
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain1, area, day));
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain2, area, day));
				} else {
					// Thirds: 30 values split 11, 11 and 8.
					Domain areaDayDomain1 = new IntervalDomain();
					Domain areaDayDomain2 = new IntervalDomain();
					Domain areaDayDomain3 = new IntervalDomain();

					for (ValueEnumeration ve = areaDayDomain.valueEnumeration(); ve.hasMoreElements();) {
						int next = ve.nextElement();
						if (areaDayDomain2.getSize() > areaDayDomain.getSize() / 3)
							areaDayDomain3.addDom(next, next);
						else if (areaDayDomain1.getSize() > areaDayDomain.getSize() / 3)
							areaDayDomain2.addDom(next, next);
						else 
							areaDayDomain1.addDom(next, next);

					}
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain1, area, day));
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain2, area, day));
					dayVariables.addAll(imposeScheduleConstraints(areaDayDomain3, area, day));
				}
			}

			if (!dayVariables.isEmpty()) {
				Variable[][] matrix = new Variable[dayVariables.size()][2];
				for (MatchVariables mv : dayVariables)
					mv.setEditionDay(day);
				// Sorted by stage rank, round rank, division id, then rank in round.
				Collections.sort(dayVariables, 
						new Comparator<MatchVariables>() {
					@Override
					public int compare(MatchVariables mv1, MatchVariables mv2) {
						Match m1 = mv1.match;
						Match m2 = mv2.match;
						Category c1 = matchCategories.get(m1);
						Category c2 = matchCategories.get(m2);
						Round r1 = m1.getRound();
						Round r2 = m2.getRound();
						Division d1 = r1.getDivision();
						Division d2 = r2.getDivision();
						Stage s1 = d1.getStage();
						Stage s2 = d2.getStage();

						if (s1.getRank() == s2.getRank())
							if (r1.rank() == r2.rank())
								if (d1.getId() == d2.getId())
									return m1.getRoundRank() - m2.getRoundRank();	
								else
									return d1.getId() - d2.getId();
							else
								return r1.rank() - r2.rank();
						else
							return s1.getRank() - s2.getRank();
					}
				});
				for (int i = 0; i < dayVariables.size(); i++) {
					matrix[i][0] = dayVariables.get(i).timeVariable;
					matrix[i][1] = dayVariables.get(i).locationVariable;
				}
				variableMatrixes.put(day, matrix);
			}
		}
		// Caps the matches in a category running at once on a day at getParallellGameCount.
		for (Tuple<EditionDay, Category> key : dayCategoryVariableMap.keySet()) {
			int max = key.getSecond().getLocal(subcup, edition).getRuleTemplate().getParallellGameCount();

			Setting autoSchedule = key.getFirst().getSetting("AutoSchedule");
			Setting autoSchedule2 = key.getSecond().getSetting("AutoSchedule");
			if (max > 0 && autoSchedule.isTrue(true) && autoSchedule2.isTrue(true)) {
				List<MatchVariables> tuples = dayCategoryVariableMap.get(key);
				Tuple<List<TimeVariable>, List<LocationVariable>> split = splitMatchVariables(tuples);
				List<TimeVariable> times = split.getFirst();
				List<LocationVariable> locations = split.getSecond();
				Cumulative cumulativePartLocations = new Cumulative(
						times, 
						Util.convertList(getDurations(times), new VariableConverter()),
						Util.convertList(getResources(locations), new VariableConverter()), 
						new Variable(store, 0, max), true);
				cumulativePartLocations.id = "CUM_CATEGORY_DAY";
				store.impose(cumulativePartLocations);
				
			}
		}

	}

	/**
	 * Constrains the matches placed on one area group's values for one day, plus the arenas' fixed
	 * blocks. Each location is confined to the group, so a match may move to another arena in it.
	 * Active days also get non-overlap, two Cumulatives and an end-of-day Max.
	 */
	private List<MatchVariables> imposeScheduleConstraints(Domain areaDayDomain, Location area, EditionDay day) {
		List<ScheduleVariables> diff2Variables = new ArrayList<ScheduleVariables>();
		List<MatchVariables> variables = new ArrayList<MatchVariables>();
		for (ValueEnumeration ve = areaDayDomain.valueEnumeration(); ve.hasMoreElements();) {
			int arenaIndex = ve.nextElement();
			List<MatchVariables> vars = locationVariableMap.get(arenaIndex);

			// Fixed matches that start before opening are removed.
			for (Match m : beforeOpeningHours)
				vars.remove(matches.get(m));

			diff2Variables.addAll(vars);
			for (MatchVariables var : vars) {
				variables.add(var);
			}

			// Reduces the value to the arena's first-day index.
			Arena arena = arenas.get(arenaIndex % arenaCount);

			// The opening block of each arena, added once.
			if (!diff2Variables.contains(openingHourBlocks.get(arena, day)))
				diff2Variables.add(openingHourBlocks.get(arena, day));

			if (closingHourVariables.containsKey(arena, day) && 
					!diff2Variables.contains(closingHourVariables.get(arena, day)))
				diff2Variables.add(closingHourVariables.get(arena, day));

			if (differentSizeBlocks.containsKey(arena, day)) {
				diff2Variables.addAll(differentSizeBlocks.get(arena, day));
			}

			if (scheduleItemBlocks.containsKey(arena, day))
				diff2Variables.addAll(scheduleItemBlocks.get(arena, day));

		}

		if (!diff2Variables.isEmpty()) {
			for (ScheduleVariables tuple : diff2Variables) {
				// Confines every variable, blocks included, to the group.
				store.impose(new In(tuple.locationVariable, areaDayDomain));
			}

			Tuple<List<TimeVariable>, List<LocationVariable>> split = splitMatchVariables(diff2Variables);
			List<TimeVariable> times = split.getFirst();
			List<LocationVariable> locations = split.getSecond();
			// Counts the group's values, which bounds the time Cumulative.
			int domainSize = 0;
			for (ValueEnumeration ve = areaDayDomain.valueEnumeration(); ve.hasMoreElements();) {
				domainSize += 1;
				ve.nextElement();
			}

			if (isDayAndSizeActive(day, size)) {
				// No two entries may overlap in time and location.
				Diff2 diff2 = new Diff2ScheduleDay(store, day, size,
						times, locations,
						Util.convertList(getDurations(times), new VariableConverter()), 
						Util.convertList(getResources(locations), new VariableConverter()));

				Variable endOfDay = new Variable(store, "EndOfDay", 0, 208800000);
				Cumulative cumulativePartLocations = new Cumulative(
						locations, 
						Util.convertList(getResources(locations), new VariableConverter()),
						Util.convertList(getDurations(times), new VariableConverter()),
						new Variable(store, 0, 2880), true);

				cumulativePartLocations.id = "CUMPL_" + area.getName().get("name") + "_" + day.getDay();
				// endOfDay equals the latest start.
				store.impose(new Max(endOfDay, times));

				endOfDays.put(area, day, endOfDay);

				// At any moment at most domainSize matches run in the group.
				Cumulative cumulativePartTimes = new Cumulative(times, 
						Util.convertList(getDurations(times), new VariableConverter()), 
						Util.convertList(getResources(locations), new VariableConverter()), 
						new Variable(store, 0, domainSize), false);

				cumulativePartTimes.id = "CUMPT_" + area.getName().get("name") + "_" + day.getDay();

				store.impose(diff2);
				store.impose(cumulativePartLocations);
				store.impose(cumulativePartTimes);
			}
		}
		return variables;
	}

	/**
	 * Round of a match, via its round id.
	 */
	private Round getRound(Match match) {
		return (Round) getRounds.getEntity(match.getRoundId(), edition);
	}

	/**
	 * Division holding the match's round.
	 */
	private Division getDivision(Match match) {
		return (Division) getDivisions.getEntity(match.getRoundId(), edition);
	}

	/**
	 * Rule template of the division holding the round.
	 */
	private RuleTemplate getRuleTemplate(int roundId) {
		Division d = (Division) getDivisions.getEntity(roundId, edition);
		return d.getLocalCategory().getRuleTemplate();
	}

	/**
	 * Taken from MatchCache when present, otherwise via the division.
	 */
	private RuleTemplate getRuleTemplate(Match match) {
		CachedMatch cm = MatchCache.me().getMatch(match.getId());
		if (cm!=null)
			return cm.getRuleTemplate();

		return getDivision(match).getLocalCategory().getRuleTemplate();
	}

	/**
	 * Debug description with division, category, round and rank.
	 */
	private String describeMatch(Match match) {
		String format = Context.getContext().getCup().getFormats().format(
				 "<*'division_simple' format='source(division)'*>_<'division.category.shortName'> Round <'round.rank'>:<'roundRank'>");
		return match.getName().format(format);
	}


	/**
	 * Short match name for warnings.
	 */
	private String niceMatch(Match match) {
		String format = Context.getContext().getCup().getFormats().format(
			 "<'division.category.shortName'> <*'division_simple' format='source(division)'*>");
		return match.getName().format(format);
	}

	/**
	 * Team name for warnings.
	 */
	private String niceTeam(Team team) {
		String format = Context.getContext().getCup().getFormats().format(
				 "<*'team_simple'*>");
		return team.getName().format(format);
	}

	/**
	 * Prints the SQL of getRoundRanks.
	 */
	public static void main(String[] args){
		System.out.println(getRoundRanks.getQuery());
	}

	/**
	 * Parallel lists in the order of matches.
	 */
	public Tuple<List<TimeVariable>, List<LocationVariable>> splitMatchVariables() {
		List<TimeVariable> timeVariables = new ArrayList<TimeVariable>();
		List<LocationVariable> locationVariables = new ArrayList<LocationVariable>();
		for (MatchVariables variables : matches.values()) {
			timeVariables.add(variables.timeVariable);
			locationVariables.add(variables.locationVariable);
		}
		return Tuple.create(timeVariables, locationVariables);
	}
	
	/**
	 * Same split for any schedule variables, such as blocks.
	 */
	public Tuple<List<TimeVariable>, List<LocationVariable>> splitMatchVariables(Collection<? extends ScheduleVariables> matches) {
		List<TimeVariable> timeVariables = new ArrayList<TimeVariable>();
		List<LocationVariable> locationVariables = new ArrayList<LocationVariable>();
		for (ScheduleVariables variables : matches) {
			timeVariables.add(variables.timeVariable);
			locationVariables.add(variables.locationVariable);
		}
		return Tuple.create(timeVariables, locationVariables);
	}

	/**
	 * Durations in input order.
	 */
	public List<Integer> getDurations(List<TimeVariable> times) {
		List<Integer> durations = new ArrayList<Integer>();
		for (TimeVariable time : times)
			durations.add(time.duration);
		return durations;
	}
	
	/**
	 * Resource counts in input order.
	 */
	public List<Integer> getResources(List<LocationVariable> locations) {
		List<Integer> resources = new ArrayList<Integer>();
		for (LocationVariable location : locations)
			resources.add(location.resources);
		return resources;
	}
	
	/**
	 * A conference position with no team yet, so team rules can key on it.
	 */
	private static class ConferenceTeam implements BaseTeam {
		
		private Conference c;
		private int index;
		
		public ConferenceTeam(Conference c, int index) {
			this.c = c;
			this.index = index;
		}



		@Override
		public int getId() {
			// Every instance shares id -1; identity comes from equals and hashCode.
			return -1;
		}

		@Override
		public boolean equals(Entity e) {
			// Equal when both conference and position match.
			if (e instanceof ConferenceTeam)
				return ((ConferenceTeam) e).c.equals(c) && ((ConferenceTeam) e).index == index;
			return false;	
		}
		
		@Override
		public boolean equals(Object e) {
			if (e instanceof ConferenceTeam)
				return ((ConferenceTeam) e).c.equals(c) && ((ConferenceTeam) e).index == index;
			return false;	
		}
		
		@Override
		public int hashCode() {
			// Equal objects share category id and position, so equal hashes hold.
			return c.getCategoryId() + index;
		}


		@Override
		public void remove() {

		}

		@Override
		public Setting getSetting(String name) {
			// Settings, category and stage changes and club lookups throw
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public Setting getSetting(Enum e) {
			throw new UnsupportedOperationException();
		}

		@Override
		public LocalCategory getLocalCategory() {
			return c.getLocalCategory();
		}

		@Override
		public int getCategoryId() {
			return c.getCategoryId();
		}

		@Override
		public Category getCategory() {
			// Returns the local category as the Category.
			return c.getLocalCategory();
		}

		@Override
		public void setCategory(Category category) {
			throw new UnsupportedOperationException();
		}

		@Override
		public RegistrationClub getRegClub() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Stage getStage() {
			return c.getStage();
		}

		@Override
		public void setStage(Stage stage) {
			throw new UnsupportedOperationException();
		}

		@Override
		public SubCup getSubCup() {
			return c.getSubCup();
		}

		@Override
		public Division getDivision() {
			return c;
		}

		@Override
		public Edition getEdition() {
			return c.getEdition();
		}

		@Override
		public boolean isPseudo() {
			// Always pseudo and hidden, with no real team.
			return true;
		}

		@Override
		public boolean isHidden() {
			return true;
		}

		@Override
		public Team getRealTeam() {
			return null;
		}

		@Override
		public Name getName() {
			// The name is the conference name plus the position.
			return new NameImpl("name", c.getName().get("name") + " " + index);
		}

		@Override
		public int getRank() {
			return 0;
		}
		
	}
}
