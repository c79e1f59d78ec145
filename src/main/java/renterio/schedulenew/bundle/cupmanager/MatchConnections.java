/*
 * Finds, for one match, the other matches tied to it by the cup structure or by shared people, so
 * a scheduler can check how far apart they are. Seventeen SQL queries, one of them run three times
 * with different numbers, fill nineteen lists. getConnections runs them for a match and edition
 * and keeps the result per match in connectedMatches. A cache listener registered in the
 * constructor empties that map when matching taints arrive. Connections.filter narrows each list
 * by time, using match times from the ScheduleChanges given to the constructor.
 */
package renterio.schedulenew.bundle.cupmanager;

import com.google.common.base.Predicate;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Cached;
import common.cache.Taints;

import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.Match;

public class MatchConnections {
	
	
	/**
	 * Both matches sit in the same playoff division, since sd.id = d.id and d comes from
	 * entityView_playoffs. m is one round rank above source, with a negative source rank counted
	 * as 0. m's roundRank halved must equal source's roundRank. Example: a source in round rank 1
	 * with roundRank 3 links to m in round rank 2 with roundRank 6, since 6/2 = 3. A source in
	 * round rank -1 links to matches in round rank 1.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedPlayoffMatchesDown = new Query(MatchConnections.class, 9327199,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.entityView_playoffs AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.id = d.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.stageId = d.stageId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +		
		"		      (r.rank = greatest(sr.rank,0)+1 AND (m.roundRank/2)::integer = source.roundRank)");	
	
	/**
	 * Mirror of the previous query: m is one round rank below source, and source's roundRank
	 * halved must equal m's roundRank. Example: a source in round rank 2 with roundRank 6 links to
	 * m in round rank 1 with roundRank 3. Because of greatest(r.rank,0), a source in round rank 1
	 * links to fitting matches in every round of rank 0 or below in that division.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedPlayoffMatchesUp = new Query(MatchConnections.class, 932711239,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.entityView_playoffs AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.id = d.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.stageId = d.stageId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"		      (greatest(r.rank,0) + 1 = sr.rank AND (source.roundRank/2)::integer = m.roundRank)");
	
	
	/**
	 * Both matches lie in the same division, since both rounds point at d, and source.id != m.id
	 * drops the source itself. A match links when its home or away position equals the source's
	 * home position, so this finds every other match that the source's home slot also plays. It
	 * joins cm.divisions directly, so no kind of division is excluded.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedConferenceMatchesHome = new Query(MatchConnections.class, 9299,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.matchTeamPositions mtp," +
		"			 cm.matchTeamPositions smtp" +
		"		WHERE source.id != m.id AND" +
		"			  m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = d.id AND" +
		"			  m.id = mtp.matchId AND" +
		"			  source.id = smtp.matchId AND" +
		"			  ((mtp.awayTeamPos = smtp.homeTeamPos) " +
		"		   OR (mtp.homeTeamPos = smtp.homeTeamPos))");
		
	/**
	 * Same as the home query, but keyed on the source's away position: any other match in the
	 * division whose home or away position equals it.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedConferenceMatchesAway = new Query(MatchConnections.class, 929911,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.matchTeamPositions mtp," +
		"			 cm.matchTeamPositions smtp" +
		"		WHERE source.id != m.id AND" +
		"			  m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = d.id AND" +
		"			  m.id = mtp.matchId AND" +
		"			  source.id = smtp.matchId AND" +
		"			  ((mtp.awayTeamPos = smtp.awayTeamPos) " +
		"		   OR (mtp.homeTeamPos = smtp.awayTeamPos))");

	@Cached(Taints.general) @Filter("sourceId = %d")
	@Prepare
	private static final Query getConnectedConferenceToPlayoffMatchesDown = new Query(MatchConnections.class, 7342399,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_pseudoTeams AS pt," +
		"            cm.rel_playoffTeams AS rpt," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  rpt.teamId = pt.id AND" +
		"			  rpt.playoffId = sd.id AND" +
		"			  d.id = pt.pseudoDivisionId AND" +
		"			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) ");		

	/**
	 * Same joins and slot test as the previous query, but it returns source.* keyed by m.id. For a
	 * match in a division that feeds a playoff, it yields the playoff matches whose slot that
	 * division's pseudo team fills.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedConferenceToPlayoffMatchesUp = new Query(MatchConnections.class, 61342399,
		"SELECT source.*, m.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_pseudoTeams AS pt," +
		"            cm.rel_playoffTeams AS rpt," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  rpt.teamId = pt.id AND" +
		"			  rpt.playoffId = sd.id AND" +
		"			  d.id = pt.pseudoDivisionId AND" +
		"			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) ");
	

	
	/**
	 * m lies in the pseudo team's division, and rel_conferenceTeams gives that team a
	 * conferenceRank in division sd. source is an sd match whose home or away position equals that
	 * rank. Example: a pseudo team at conferenceRank 3 links each match in its own division to
	 * every sd match in which position 3 plays.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedConferenceToConferenceMatchesDown = new Query(MatchConnections.class, 55542399,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_pseudoTeams AS pt," +
		"            cm.rel_conferenceTeams AS rct," +
		"			 cm.matchTeamPositions AS mtp," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  rct.teamId = pt.id AND" +
		"			  rct.conferenceId = sd.id AND" +
		"			  d.id = pt.pseudoDivisionId AND" +
		"			  source.id = mtp.matchId AND" +
		"			  (mtp.homeTeamPos = rct.conferenceRank OR" +
		"			  mtp.awayTeamPos = rct.conferenceRank) ");
	
	
	/**
	 * Same join as the previous query with the sides swapped: it returns source.* keyed by m.id,
	 * giving the sd matches where the feeding division's pseudo-team rank plays.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedConferenceToConferenceMatchesUp = new Query(MatchConnections.class, 45842399,
		"SELECT source.*, m.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_pseudoTeams AS pt," +
		"            cm.rel_conferenceTeams AS rct," +
		"			 cm.matchTeamPositions AS mtp," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  rct.teamId = pt.id AND" +
		"			  rct.conferenceId = sd.id AND" +
		"			  d.id = pt.pseudoDivisionId AND" +
		"			  source.id = mtp.matchId AND" +
		"			  (mtp.homeTeamPos = rct.conferenceRank OR" +
		"			  mtp.awayTeamPos = rct.conferenceRank) ");		
	
	
	
	/**
	 * Like the conference-to-playoff query, except the pseudo team comes from
	 * entityView_pseudoStageTeams and is tied to a stage. m may be in any division of the edition
	 * whose stageId equals pt.conferenceStageId, and the pseudo team must share the edition. The
	 * slot test is the same 2^sr.rank + roundRank = playoffRank/2.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedStageToPlayoffMatchesDown = new Query(MatchConnections.class, 33423991,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_pseudoStageTeams AS pt," +
		"            cm.rel_playoffTeams AS rpt," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  rpt.teamId = pt.id AND" +
		"			  pt.editionId = d.editionId AND " +
		"			  rpt.playoffId = sd.id AND" +
		"			  d.stageId = pt.conferenceStageId AND" +
		"			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) ");
	
	
	/**
	 * Same join as the stage-to-playoff Down query, returning source.* keyed by m.id. It leads
	 * from a match in the feeding stage to the playoff matches whose slot its pseudo team fills.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedStageToPlayoffMatchesUp = new Query(MatchConnections.class, 1175423991,
		"SELECT source.*, m.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_pseudoStageTeams AS pt," +
		"            cm.rel_playoffTeams AS rpt," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  rpt.teamId = pt.id AND" +
		"			  pt.editionId = d.editionId AND" +
		"			  rpt.playoffId = sd.id AND" +
		"			  d.stageId = pt.conferenceStageId AND" +
		"			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) ");	
	
	
	/**
	 * Stage form of the conference-to-conference link. m is any match in a division of the pseudo
	 * team's conferenceStageId, and source is a match in sd whose home or away position equals the
	 * team's conferenceRank.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedStageToConferenceMatchesDown = new Query(MatchConnections.class, 795423991,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_pseudoStageTeams AS pt," +
		"            cm.rel_conferenceTeams AS rct," +
		"			 cm.matchTeamPositions AS mtp," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  rct.teamId = pt.id AND" +
		"			  rct.conferenceId = sd.id AND" +
		"			  d.stageId = pt.conferenceStageId AND" +
		"			  pt.editionId = d.editionId AND" +
		"			  source.id = mtp.matchId AND" +
		"			  (mtp.homeTeamPos = rct.conferenceRank OR" +
		"			  mtp.awayTeamPos = rct.conferenceRank) ");
	
	/**
	 * Same join as the stage-to-conference Down query with the sides swapped, returning source.*
	 * keyed by m.id.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedStageToConferenceMatchesUp = new Query(MatchConnections.class, 68423991,
		"SELECT source.*, m.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_pseudoStageTeams AS pt," +
		"            cm.rel_conferenceTeams AS rct," +
		"			 cm.matchTeamPositions AS mtp," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  rct.teamId = pt.id AND" +
		"			  rct.conferenceId = sd.id AND" +
		"			  pt.editionId = d.editionid AND " +
		"			  d.stageId = pt.conferenceStageId AND" +
		"			  source.id = mtp.matchId AND" +
		"			  (mtp.homeTeamPos = rct.conferenceRank OR" +
		"			  mtp.awayTeamPos = rct.conferenceRank) ");	
	
	
	
	
	/**
	 * Here the pseudo team comes from entityView_matchTeams and belongs to one match, so only m
	 * with m.id = pt.matchId links. The playoff match source is chosen by the same 2^sr.rank +
	 * roundRank = playoffRank/2 test.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedMatchToPlayoffMatchesDown = new Query(MatchConnections.class, 34423992,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_matchTeams AS pt," +
		"            cm.rel_playoffTeams AS rpt," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  pt.editionId = d.editionId AND" +
		"			  rpt.teamId = pt.id AND" +
		"			  rpt.playoffId = sd.id AND" +
		"			  m.id = pt.matchId AND" +
		"			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) ");
	
	
	/**
	 * Same join read the other way, source.* keyed by m.id: from the match that yields a pseudo
	 * team to the playoff match whose slot it fills.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedMatchToPlayoffMatchesUp = new Query(MatchConnections.class, 133423992,
		"SELECT source.*, m.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_matchTeams AS pt," +
		"            cm.rel_playoffTeams AS rpt," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  pt.editionId = d.editionId AND" +
		"			  rpt.teamId = pt.id AND" +
		"			  rpt.playoffId = sd.id AND" +
		"			  m.id = pt.matchId AND" +
		"			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) ");	
	
	
	/**
	 * Match form of the conference link. The pseudo team belongs to match m, rel_conferenceTeams
	 * gives it a conferenceRank in sd, and source is any sd match where that rank is the home or
	 * away position.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedMatchToConferenceMatchesDown = new Query(MatchConnections.class, 415423992,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_matchTeams AS pt," +
		"            cm.rel_conferenceTeams AS rct," +
		"			 cm.matchTeamPositions AS mtp," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  pt.editionId = d.editionId AND" +
		"			  rct.teamId = pt.id AND" +
		"			  rct.conferenceId = sd.id AND" +
		"			  m.id = pt.matchId AND" +
		"			  source.id = mtp.matchId AND" +
		"			  (mtp.homeTeamPos = rct.conferenceRank OR" +
		"			  mtp.awayTeamPos = rct.conferenceRank) ");
	
	
	/**
	 * Same join read the other way, source.* keyed by m.id: from the match yielding the pseudo
	 * team to the conference matches where its rank plays.
	 */
	@Cached(Taints.general) @Filter("sourceId = %d")
	private static final Query getConnectedMatchToConferenceMatchesUp = new Query(MatchConnections.class, 457723992,
		"SELECT source.*, m.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"            cm.entityView_matchTeams AS pt," +
		"            cm.rel_conferenceTeams AS rct," +
		"			 cm.matchTeamPositions AS mtp," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd" +
		"		WHERE m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  sd.categoryId = d.categoryId AND" +
		"			  sd.subcupId = d.subcupId AND" +
		"			  pt.editionId = d.editionId AND" +
		"			  rct.teamId = pt.id AND" +
		"			  rct.conferenceId = sd.id AND" +
		"			  m.id = pt.matchId AND" +
		"			  source.id = mtp.matchId AND" +
		"			  (mtp.homeTeamPos = rct.conferenceRank OR" +
		"			  mtp.awayTeamPos = rct.conferenceRank) ");	
	
	
	/**
	 * Links two different matches of one edition when an actor of each, from cash.matchActors,
	 * belongs to a team in the same team dependence. The last condition adds a number to each of
	 * the dependence's players, leaders and others values and compares the sum with 2.
	 * getConnections runs this query with 1,0,0, then 0,1,0, then 0,0,1 to fill the three relation
	 * lists. It is the only query also cached under post_teamDependence, the taint that makes the
	 * listener clear connectedMatches.
	 */
	@Filter("sourceId = %d")
	@Cached({Taints.general, Taints.post_teamDependence})
	private static final Query getConnectedRelationMatches = new Query(MatchConnections.class, 2399,
		"SELECT m.*, source.id AS sourceId " +
		"		FROM cm.matches AS m," +
		"			 cm.matches AS source," +
		"			 cm.rounds AS r," +
		"			 cm.rounds AS sr," +
		"			 cm.divisions AS d," +
		"			 cm.divisions AS sd," +
		"			 cash.matchActors AS ma," +
		"			 cash.matchActors AS sma," +
		"			 regman.rel_teamdependenceTeams AS tdt," +
		"			 regman.rel_teamdependenceTeams AS stdt," +
		"			 regman.teamDependences AS td" +
		"		WHERE source.id != m.id AND" +
		"			  m.roundId = r.id AND" +
		"			  r.divisionId = d.id AND" +
		"			  d.editionId = %d AND" +
		"			  source.roundId = sr.id AND" +
		"			  sr.divisionId = sd.id AND" +
		"			  sd.editionId = d.editionId AND" +
		"			  ma.matchId = m.id AND" +
		"			  sma.matchId = source.id AND" +
		"			  ma.entityId = tdt.teamId AND" +
		"			  sma.entityId = stdt.teamId AND" +
		"			  stdt.dependenceId = tdt.dependenceId AND" +
		"			  td.id = stdt.dependenceId AND" +
		"			  (td.players + %d = 2 OR td.leaders + %d = 2 OR td.others + %d = 2)");
	
	
	/**
	 * Chooses the time test in filterMatches. down measures how far a linked match lies before the
	 * date, up how far after it, and distance the absolute gap.
	 */
	private enum Direction { up, down, distance };
	
	/**
	 * Holds one list per kind of link. As a non-static inner class, each instance belongs to a
	 * MatchConnections, which lets filter call the outer filterMatches. The fields start as null,
	 * so isEmpty, getAll and hasConflicts throw NullPointerException unless all nineteen are set;
	 * getConnections and filter both set all of them.
	 */
	public class Connections {
		public List<Match> playoffMatchesUp;
		public List<Match> playoffMatchesDown;
		public List<Match> conferenceToPlayoffMatchesDown;
		public List<Match> conferenceToPlayoffMatchesUp;
		public List<Match> conferenceToConferenceMatchesUp;
		public List<Match> conferenceToConferenceMatchesDown;
		public List<Match> conferenceMatchesHome;
		public List<Match> conferenceMatchesAway;
		public List<Match> playerRelationMatches;
		public List<Match> leaderRelationMatches;
		public List<Match> otherRelationMatches;
		public List<Match> matchPlayoffMatchesUp;
		public List<Match> matchPlayoffMatchesDown;
		public List<Match> matchConferenceMatchesUp;
		public List<Match> matchConferenceMatchesDown;
		public List<Match> stagePlayoffMatchesUp;
		public List<Match> stagePlayoffMatchesDown;
		public List<Match> stageConferenceMatchesUp;
		public List<Match> stageConferenceMatchesDown;
		
		/**
		 * Writes the narrowed lists into a new Connections, not into this one's fields, so one
		 * cached instance can be filtered for many dates. conferenceMatchesHome and
		 * conferenceMatchesAway use conferenceRest. The two playoff lists and all eight match and
		 * stage lists use playoffRest. The four conference-to-* lists use interStageRest, and the
		 * relation lists use playerRest, leaderRest and otherRest. Each limit is wait + duration
		 * measured against millisecond differences, so both values must be in milliseconds.
		 */
		public Connections filter(final Edition edition, final Date date, final int duration, final int conferenceRest, final int playoffRest, final int interStageRest, final int playerRest, final int leaderRest, final int otherRest) {
			Connections connection = new Connections();
			connection.conferenceMatchesHome = filterMatches(edition, this.conferenceMatchesHome, date, duration, conferenceRest, Direction.distance);
			connection.conferenceMatchesAway = filterMatches(edition, this.conferenceMatchesAway, date, duration, conferenceRest, Direction.distance);					
			connection.playoffMatchesDown = filterMatches(edition, this.playoffMatchesDown, date, duration, playoffRest, Direction.down);
			connection.playoffMatchesUp = filterMatches(edition, this.playoffMatchesUp, date, duration, playoffRest, Direction.up);
			connection.conferenceToConferenceMatchesDown = filterMatches(edition, this.conferenceToConferenceMatchesDown, date, duration, interStageRest, Direction.down);
			connection.conferenceToConferenceMatchesUp = filterMatches(edition, this.conferenceToConferenceMatchesUp, date, duration, interStageRest, Direction.up);
			connection.conferenceToPlayoffMatchesDown = filterMatches(edition, this.conferenceToPlayoffMatchesDown, date, duration, interStageRest, Direction.down);
			connection.conferenceToPlayoffMatchesUp = filterMatches(edition, this.conferenceToPlayoffMatchesUp, date, duration, interStageRest, Direction.up);
			connection.matchPlayoffMatchesDown = filterMatches(edition, this.matchPlayoffMatchesDown, date, duration, playoffRest, Direction.down);
			connection.matchPlayoffMatchesUp = filterMatches(edition, this.matchPlayoffMatchesUp, date, duration, playoffRest, Direction.up);
			connection.matchConferenceMatchesDown = filterMatches(edition, this.matchConferenceMatchesDown, date, duration, playoffRest, Direction.down);
			connection.matchConferenceMatchesUp = filterMatches(edition, this.matchConferenceMatchesUp, date, duration, playoffRest, Direction.up);
			connection.stagePlayoffMatchesDown = filterMatches(edition, this.stagePlayoffMatchesDown, date, duration, playoffRest, Direction.down);
			connection.stagePlayoffMatchesUp = filterMatches(edition, this.stagePlayoffMatchesUp, date, duration, playoffRest, Direction.up);
			connection.stageConferenceMatchesDown = filterMatches(edition, this.stageConferenceMatchesDown, date, duration, playoffRest, Direction.down);
			connection.stageConferenceMatchesUp = filterMatches(edition, this.stageConferenceMatchesUp, date, duration, playoffRest, Direction.up);			
			
			// Like the conference home and away lists, the relation lists use distance, so a match
			// on either side of date counts.
			connection.playerRelationMatches = filterMatches(edition, this.playerRelationMatches, date, duration, playerRest, Direction.distance);
			connection.leaderRelationMatches = filterMatches(edition, this.leaderRelationMatches, date, duration, leaderRest, Direction.distance);
			connection.otherRelationMatches = filterMatches(edition, this.otherRelationMatches, date, duration, otherRest, Direction.distance);
			return connection;
		}
		
		/**
		 * True only when all nineteen lists are empty.
		 */
		public boolean isEmpty() {
			return playoffMatchesUp.isEmpty() &&
					playoffMatchesDown.isEmpty() &&
					conferenceMatchesHome.isEmpty() &&
					conferenceMatchesAway.isEmpty() &&
					conferenceToPlayoffMatchesDown.isEmpty() &&
					conferenceToPlayoffMatchesUp.isEmpty() &&
					conferenceToConferenceMatchesDown.isEmpty() &&
					conferenceToConferenceMatchesUp.isEmpty() &&
					matchPlayoffMatchesUp.isEmpty() &&
					matchPlayoffMatchesDown.isEmpty() &&
					matchConferenceMatchesDown.isEmpty() &&
					matchConferenceMatchesUp.isEmpty() &&
					stagePlayoffMatchesUp.isEmpty() &&
					stagePlayoffMatchesDown.isEmpty() &&
					stageConferenceMatchesDown.isEmpty() &&
					stageConferenceMatchesUp.isEmpty() &&					
					playerRelationMatches.isEmpty() &&	
					leaderRelationMatches.isEmpty() &&	
					otherRelationMatches.isEmpty();					
		}
		
		/**
		 * Joins the nineteen lists, in a fixed order, into a new list. A match held in several
		 * lists appears once per list.
		 */
		public List<Match> getAll() {
			List<Match> matches = new ArrayList<>();
			matches.addAll(conferenceMatchesHome);
			matches.addAll(conferenceMatchesAway);
			matches.addAll(playoffMatchesUp);
			matches.addAll(playoffMatchesDown);
			matches.addAll(conferenceToPlayoffMatchesDown);
			matches.addAll(conferenceToPlayoffMatchesUp);
			matches.addAll(conferenceToConferenceMatchesDown);
			matches.addAll(conferenceToConferenceMatchesUp);
			matches.addAll(matchPlayoffMatchesDown);
			matches.addAll(matchPlayoffMatchesUp);
			matches.addAll(matchConferenceMatchesUp);
			matches.addAll(matchConferenceMatchesDown);
			matches.addAll(stagePlayoffMatchesDown);
			matches.addAll(stagePlayoffMatchesUp);
			matches.addAll(stageConferenceMatchesUp);
			matches.addAll(stageConferenceMatchesDown);
			matches.addAll(playerRelationMatches);
			matches.addAll(leaderRelationMatches);
			matches.addAll(otherRelationMatches);
			return matches;
		}		
		
		/**
		 * The teams flag covers the sixteen structural lists together, while players, leaders and
		 * other each cover one relation list. Example: hasConflicts(false, true, false, false) is
		 * true only when playerRelationMatches has an entry, whatever the other lists hold.
		 */
		public boolean hasConflicts(boolean teams, boolean players, boolean leaders, boolean other) {
			return (teams && (!playoffMatchesUp.isEmpty() ||
					!playoffMatchesDown.isEmpty() ||
					!conferenceMatchesHome.isEmpty() ||
					!conferenceMatchesAway.isEmpty() ||
					!conferenceToPlayoffMatchesDown.isEmpty() ||
					!conferenceToPlayoffMatchesUp.isEmpty() ||
					!conferenceToConferenceMatchesDown.isEmpty() ||
					!conferenceToConferenceMatchesUp.isEmpty() ||
					!matchPlayoffMatchesUp.isEmpty() ||
					!matchPlayoffMatchesDown.isEmpty() ||
					!matchConferenceMatchesDown.isEmpty() ||
					!matchConferenceMatchesUp.isEmpty() ||
					!stagePlayoffMatchesUp.isEmpty() ||
					!stagePlayoffMatchesDown.isEmpty() ||
					!stageConferenceMatchesDown.isEmpty() ||
					!stageConferenceMatchesUp.isEmpty())) ||					
					(players && !playerRelationMatches.isEmpty()) ||
					(leaders && !leaderRelationMatches.isEmpty()) ||
					(other && !otherRelationMatches.isEmpty());
		}		
	}
	
	
	/**
	 * Holds unfiltered Connections per match; getConnections fills it and the listener clears it.
	 * Whether a lookup hits depends on Match's equals and hashCode. The synchronized blocks below
	 * lock the wrapper map itself, which is the mutex a Collections.synchronizedMap uses for its
	 * own calls.
	 */
	public Map<Match, Connections> connectedMatches = Collections.synchronizedMap(new HashMap<Match, Connections>());
	
	/**
	 * Supplies, through getHashedMatchTime, the match times that filterMatches compares.
	 */
	private ScheduleChanges changes;
	
	/**
	 * The listener is registered at the task priority of CacheManager.CacheListenerPriorities.
	 */
	public MatchConnections(ScheduleChanges changes) {
		this.changes = changes;
		CacheManager.me().register(new CacheManagerListener() {
			// A full cache reset empties the per-match map, so the next getConnections runs every
			// query again.
			@Override public void reset() {
				synchronized (connectedMatches) {
					connectedMatches.clear();
				}
			}
			
			@Override public void handle(CacheKey key) {
				// A full reset, a general taint on the current cup or a post_teamDependence taint
				// empties the map. Other taints leave it as is.
				if ((key.isCurrentCup() && key.taint == Taints.general) || key.taint == Taints.post_teamDependence) {
					synchronized (connectedMatches) {
						connectedMatches.clear();
					}
				}
			}			
		}, CacheManager.CacheListenerPriorities.task);
	}
	
	
	/**
	 * Returns the stored Connections when the match has one. Otherwise it runs every query with
	 * the match and edition, stores the result and returns it. The result is not filtered by time.
	 * The stored object itself is returned, so changing its lists changes what later calls get.
	 */
	public Connections getConnections(Match match, Edition edition) {
		if (connectedMatches.containsKey(match)) {
			return connectedMatches.get(match);
		}
		
		Connections connections = new Connections();
		// Each Down/Up pair fills two lists. The query's SELECT decides whether the list holds the
		// linked match or the structure side.
		connections.playoffMatchesDown = getConnectedPlayoffMatchesDown.getEntities(Match.class,
				match, edition);
		connections.playoffMatchesUp = getConnectedPlayoffMatchesUp.getEntities(Match.class,
				match, edition);
		connections.conferenceMatchesHome = getConnectedConferenceMatchesHome.getEntities(Match.class,
				match, edition);
		connections.conferenceMatchesAway = getConnectedConferenceMatchesAway.getEntities(Match.class,
				match, edition);					
		connections.conferenceToPlayoffMatchesDown = getConnectedConferenceToPlayoffMatchesDown.getEntities(Match.class,
				match, edition);
		connections.conferenceToPlayoffMatchesUp = getConnectedConferenceToPlayoffMatchesUp.getEntities(Match.class,
				match, edition);
		connections.conferenceToConferenceMatchesUp = getConnectedConferenceToConferenceMatchesUp.getEntities(Match.class,
				match, edition);
		connections.conferenceToConferenceMatchesDown = getConnectedConferenceToConferenceMatchesDown.getEntities(Match.class,
				match, edition);
		
		// The three trailing numbers choose whether the query's players, leaders or others
		// condition is tested for each list.
		connections.playerRelationMatches = getConnectedRelationMatches.getEntities(Match.class, match, edition, 1, 0, 0);
		connections.leaderRelationMatches = getConnectedRelationMatches.getEntities(Match.class, match, edition, 0, 1, 0);
		connections.otherRelationMatches = getConnectedRelationMatches.getEntities(Match.class, match, edition, 0, 0, 1);
		
		connections.matchPlayoffMatchesUp = getConnectedMatchToPlayoffMatchesUp.getEntities(Match.class, match, edition);					
		connections.matchPlayoffMatchesDown = getConnectedMatchToPlayoffMatchesDown.getEntities(Match.class, match, edition);
		connections.matchConferenceMatchesUp = getConnectedMatchToConferenceMatchesUp.getEntities(Match.class, match, edition);					
		connections.matchConferenceMatchesDown = getConnectedMatchToConferenceMatchesDown.getEntities(Match.class, match, edition);					
		
		connections.stagePlayoffMatchesUp = getConnectedStageToPlayoffMatchesUp.getEntities(Match.class, match, edition);					
		connections.stagePlayoffMatchesDown = getConnectedStageToPlayoffMatchesDown.getEntities(Match.class, match, edition);
		connections.stageConferenceMatchesUp = getConnectedStageToConferenceMatchesUp.getEntities(Match.class, match, edition);					
		connections.stageConferenceMatchesDown = getConnectedStageToConferenceMatchesDown.getEntities(Match.class, match, edition);					
		
		// The map is written only after all queries have returned, so if one throws, no partial
		// entry is stored.
		connectedMatches.put(match, connections);
		
		return connections;
	}
	
	
	
	// Keeps the matches whose scheduled time lies within wait + duration of date in the given direction.
	private List<Match> filterMatches(final Edition edition, Collection<Match> matches, final Date date, final long duration, final long wait, final Direction filter) {
		// For each linked match, the predicate looks up that match's time for this edition from
		// changes.getHashedMatchTime.
		return Util.filter(matches, new Predicate<Match>() {
			@Override public boolean apply(Match input) {
				Date otherDate = changes.getHashedMatchTime(input, edition);
				// With no reference date, or no known time for the linked match, the match is
				// dropped, so a missing time never counts as a conflict.
				if (date == null || otherDate == null) {
					return false;
				}				
				// Only differences below wait + duration pass. Example with wait + duration =
				// 3,600,000 and date at 12:00: a match at 11:30 gives 1,800,000 and is kept, and
				// one at 10:00 gives 7,200,000 and is dropped. One at 13:00 gives -3,600,000 and
				// is kept, since any later match gives a negative difference.
				if (filter == Direction.down) {
					return ((date.getTime() - otherDate.getTime() < wait + duration));
				} else if (filter == Direction.up) {
					// Mirror of the down test: later matches pass while within the window, and
					// every earlier match gives a negative difference and passes.
					return ((otherDate.getTime() - date.getTime() < wait + duration));
				} else {
					// The absolute gap counts both sides, so a match within wait + duration passes
					// and one exactly at the limit does not.
					return Math.abs(date.getTime() - otherDate.getTime()) < wait + duration;
				}
			}
		});			
	}
	
	
}
