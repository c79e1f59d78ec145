/*
 * Wraps one match and answers timing questions about it through SQL held in static Query fields:
 * when and where it is scheduled and for how long, when its periods actually began and ended
 * according to recorded Start and Stop events, which matches share its day and arena slot, who
 * referees it, and which other matches clash with it in time. Several reads come in pairs: an
 * edition-wide query whose @Filter pattern narrows the rows to this match, used when an edition is
 * known, and a per-match query used otherwise. Each filtered query is called with one argument
 * more than its SQL has placeholders, for the filter's %d. The static getTightConflicts scans a
 * whole edition rather than one match.
 */
package modules.cup.wrap;

import common.EntityWrapper;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.impl.Start;
import modules.cup.results.impl.Stop;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;

public class MatchTimeWrapper implements EntityWrapper<Match> {

	private static final long serialVersionUID = -1811178404058781384L;
	private Match match;
	/**
	 * May be null when set by the second constructor; a null edition routes isScheduled,
	 * isMatchScheduled, getDate and getLength to their per-match queries.
	 */
	private Edition edition;

	/**
	 * Resolves the edition from the match once, so the edition-wide query of each pair is used
	 * from the start.
	 */
	public MatchTimeWrapper(Match match) {
		this.match = match;
		this.edition = match.getEdition();
	}
	/**
	 * Takes the edition as given, including null; getEdition falls back to the match's own
	 * edition, but getHashedLocation passes this field unchanged.
	 */
	public MatchTimeWrapper(Match match, Edition edition) {
		this.match = match;
		this.edition = edition;
	}

	@Override
	public Match getEntity() {
		return match;
	}

	/**
	 * Inserts a schedule row through a database function; it carries the schedule and referee
	 * taints, and several cached queries below list those same taints.
	 */
	@Taint({Taints.schedule, Taints.referee})
	private static final Query schedule = new Query(MatchTimeWrapper.class, 199314,
			"SELECT cm.insert_scheduleEntities(0,%d,%d,%tQ,%d)\n");
	
	/**
	 * The duration comes from getLength, which reads the match's current sched row, so a match
	 * with no row yet is inserted with duration 0. Because the SQL uses %tQ for startTime, the
	 * long is written as epoch milliseconds.
	 */
	public void schedule(Location location, long startTime) {
		long length = getLength();
		schedule.runQuery(location,match,startTime,length);
	}

	/**
	 * Reads every scheduled match of an edition from sched.scheduleEntities; the entityId filter
	 * picks out the wrapped match, and getDate and getLength reuse this query.
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	@Filter({ "entityId=%d" })
	private final static Query isScheduled = new Query(MatchTimeWrapper.class, 0,
			"SELECT entityId, startTime, duration FROM sched.scheduleEntities,"
					+ "					cm.matches,"
					+ "					cm.rounds,"
					+ "					cm.divisions"
					+ "		WHERE scheduleEntities.entityId = matches.id AND"
					+ "			 rounds.id = matches.roundId AND"
					+ "			 divisions.id = rounds.divisionId AND"
					+ "			 divisions.editionId = %d");
	/**
	 * Same edition-wide shape as isScheduled, but it reads cm.scheduleEntities, so a match can be
	 * present in one table and absent from the other.
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	@Filter({ "entityId=%d" })
	private final static Query isMatchScheduledHashed = new Query(MatchTimeWrapper.class, 123599,
			"SELECT entityId, startTime, duration FROM cm.scheduleEntities,"
					+ "					cm.matches,"
					+ "					cm.rounds,"
					+ "					cm.divisions"
					+ "		WHERE scheduleEntities.entityId = matches.id AND"
					+ "			 rounds.id = matches.roundId AND"
					+ "			 divisions.id = rounds.divisionId AND"
					+ "			 divisions.editionId = %d");
	/**
	 * Per-match lookup in cm.scheduleEntities. isScheduled2, declared on the same line, is the
	 * sched.scheduleEntities counterpart used by isScheduled, getDate and getLength when no
	 * edition is known.
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	private final static Query isMatchScheduled = new Query(MatchTimeWrapper.class, 123461,
			"SELECT startTime, duration FROM cm.scheduleEntities"
					+ "		WHERE scheduleEntities.entityId = %d ");	@Cached(value = { Taints.schedule, Taints.general })
	private final static Query isScheduled2 = new Query(MatchTimeWrapper.class, 12354,
			"SELECT startTime, duration FROM sched.scheduleEntities"
					+ "		WHERE scheduleEntities.entityId = %d ");

	/**
	 * True when the match has a row in sched.scheduleEntities; the edition only decides whether
	 * the edition-wide or the per-match query answers.
	 */
	public boolean isScheduled() {
		if(edition != null)
			return isScheduled.exist(match,edition);
		return isScheduled2.exist(match);
	}
	/**
	 * The same test as isScheduled, but against cm.scheduleEntities.
	 */
	public boolean isMatchScheduled() {
		if(edition != null)
			return isMatchScheduledHashed.exist(match,edition);
		return isMatchScheduled.exist(match);
	}
	/**
	 * Returns null when the match has no sched row; only the first row is read.
	 */
	public Calendar getDate() {
	    DataSet ds = edition == null? isScheduled2.runQuery(match): isScheduled.runQuery(match, edition);
		if (ds.next())
			return Util.createFromMillis(ds.getLong("startTime"));
		return null;
	}

	/**
	 * Returns 0 when no row exists. getEndDate adds this value to the start time in milliseconds,
	 * so it is used as a millisecond count.
	 */
	public long getLength() {
		DataSet ds = edition == null? isScheduled2.runQuery(match): isScheduled.runQuery(match, edition);
		if (ds.next())
			return ds.getLong("duration");
		return 0;
	}

	/**
	 * Joins the location view to the sched row by locationId; the match id is the only parameter.
	 */
	@Prepare
	@Cached(value = { Taints.schedule, Taints.location })
	private final static Query getLocation = new Query(MatchTimeWrapper.class, 2,
			"SELECT locs.* FROM public.entityView_locations AS locs, sched.scheduleEntities AS ents \n"
					+ "  WHERE locs.id = ents.locationId   AND ents.entityId = %d");

	/**
	 * Returns what the query's getEntity yields for this match, taken from the location of its
	 * sched row.
	 */
	public Location getLocation() {
		return getLocation.getEntity(match);
	}
	
	
	/**
	 * Edition-wide variant: it lists the locations of all scheduled matches in the edition, with
	 * the match id as matchId, and the matchId filter selects this match.
	 */
	@Cached(value = { Taints.schedule, Taints.general, Taints.location })
	@Prepare
	@Filter({ "matchId=%d" })
	private final static Query getLocations = new Query(MatchTimeWrapper.class, 24234,
			"SELECT locs.*, ents.entityId as matchId "
					+ "	FROM public.entityView_locations AS locs, "
					+ "		sched.scheduleEntities AS ents,"
					+ "		cm.matches AS m,"
					+ "		cm.rounds AS r,"
					+ "		cm.divisions AS d \n"
					+ "  WHERE locs.id = ents.locationId   "
					+ "AND ents.entityId = m.id "
					+ "	AND m.roundId = r.id AND"
					+ "	r.divisionId = d.id AND"
					+ "	d.editionId = %d");

	/**
	 * Passes the edition field directly, so it depends on the constructor having received an
	 * edition.
	 */
	public Location getHashedLocation() {
		return getLocations.getEntity(match, edition);
	}
	
	/**
	 * Lists every referee assignment in an edition together with its position and match id; the
	 * matchId filter keeps this match's rows, and getReferees and getRefereePositions both read
	 * it.
	 */
	@Prepare
	@Filter({ "matchId=%d" })
	@Cached(value = {Taints.general, Taints.referee })
	private final static Query getReferees = new Query(MatchTimeWrapper.class, 9999981,
			""
			+ "SELECT r.*, rm.position, m.id AS matchId FROM cm.entityView_referees AS r, "
			+ "	cm.rel_refereematches AS rm,\n"
			+ "	cm.matches AS m,"
			+ "	cm.rounds AS ro,"
			+ "	cm.divisions AS d"
			+ "	WHERE d.editionId = %d AND rm.refereeId = r.id AND"
			+ "	rm.matchId = m.id AND m.roundId = ro.id AND ro.divisionId = d.id\n");

	/**
	 * Prefers the CachedMatch's edition id when one exists; otherwise the edition is reached by
	 * walking round, division and edition.
	 */
	public List<Referee> getReferees() {
		CachedMatch cm = match.getCachedMatch();
		if(cm == null)
			return getReferees.getEntities(Referee.class, match,match.getRound().getDivision().getEdition());
		return getReferees.getEntities(Referee.class, match,cm.getEditionId());
	}

	/**
	 * Groups the match's referees by position. Both the query arguments and the rule template come
	 * from the CachedMatch when there is one, otherwise from the round and division chain.
	 */
	public Map<RefereePositions, Set<Referee>> getRefereePositions() {
		DataSet ds = null;
		RuleTemplate rules = null;
		CachedMatch cm = match.getCachedMatch();
		if(cm == null) {

			ds = getReferees.runQuery(match, match.getRound().getDivision().getEdition());
			rules = match.getRound().getDivision().getLocalCategory().getRuleTemplate();
		} else {
			ds = getReferees.runQuery(match, cm.getEditionId());
			rules = cm.getRuleTemplate();
		}
		// LinkedHashMap keeps keys in insertion order: first the rule template's positions in the
		// order it returns them, then None, then any position found only in the data.
		Map<RefereePositions, Set<Referee>> map = new LinkedHashMap<RefereePositions, Set<Referee>>();
		for (RefereePositions key : rules.getRefereePositions()) { 
			map.put(key, new LinkedHashSet<Referee>());
		}
		// Added even when the template lists no positions, so the None key is always present.
		map.put(RefereePositions.None, new LinkedHashSet<Referee>());
		while (ds.next()) {
			// Rows without a readable position are filed under None. For example, with template
			// positions [A, B] and rows (r1, A), (r2, none), (r3, C), the keys come out as A, B,
			// None, C, each with one or no referee.
			RefereePositions rp = ds.getEnum("position", RefereePositions.None);
			Referee r = ds.getEntity();
			// Positions missing from the template are added when they are first seen rather than
			// dropped; the LinkedHashSet keeps each referee once per position.
			if (!map.containsKey(rp))
				map.put(rp, new LinkedHashSet<Referee>());
			map.get(rp).add(r);
		}
		return map;
	}

	/**
	 * Picks the earliest event of the first class argument in the period that has no event of the
	 * second class at an earlier time in the same period and match.
	 */
	@Cached(value = { Taints.results })
	private final static Query getPeriodStart = new Query(MatchTimeWrapper.class, 4,
			"SELECT e.* FROM cm.entityView_events AS e WHERE e.matchId = %d AND e.period = %d AND class = %d AND 0 = (SELECT count(*) FROM cm.entityView_events WHERE matchId = e.matchId AND period = e.period AND class = %d AND time < e.time) ORDER BY e.time ASC LIMIT 1");

	/**
	 * Called with Start then Stop, it yields the first Start in the period that no Stop precedes,
	 * or whatever getEntity returns when no such row exists.
	 */
	public Start getPeriodStart(int period) {
		return (Start) getPeriodStart.getEntity(match,period,Start.class,Stop.class);
	}

	/**
	 * Picks events of the first class that have no event of the second class later in the same
	 * period; among several such rows, the earliest is returned.
	 */
	@Cached(value = { Taints.results })
	private final static Query getPeriodStop = new Query(MatchTimeWrapper.class, 5,
			"SELECT e.* FROM cm.entityView_events AS e WHERE e.matchId = %d AND e.period = %d AND class = %d AND 0 = (SELECT count(*) FROM cm.entityView_events WHERE matchId = e.matchId AND period = e.period AND class = %d AND time > e.time) ORDER BY e.time ASC LIMIT 1");


	/**
	 * Called with Stop then Start, it yields a Stop that no Start follows in the period, that is,
	 * a Stop after the period's last Start.
	 */
	public Stop getPeriodStop(int period) {
		return (Stop) getPeriodStop.getEntity(match,period,Stop.class,Start.class);
	}

	/**
	 * Uses the first Start of period 0 when it exists. Otherwise it falls back to the scheduled
	 * start, and getDate returns null for a match with no sched row.
	 */
	public Date getRealDate() {
		Start start = getPeriodStart(0);
		if(start == null) {
			return getDate().getTime();
		}
		return start.getTime();
	}
	/**
	 * Takes the latest event of one class across every period of the match.
	 */
	@Cached(value = { Taints.results })
	private static final Query getMatchStop = new Query(MatchTimeWrapper.class, 9,
			"SELECT e.* FROM cm.entityView_events AS e WHERE e.matchId = %d AND class = %d ORDER BY e.time DESC LIMIT 1");
	/**
	 * Prefers the last recorded Stop; without one it uses the scheduled end from getEndDate.
	 */
	public Date getRealEndDate() {
		Stop stop = getMatchStop.getEntity(match,Stop.class);
		if(stop == null) {
			return getEndDate();
		}
		return stop.getTime();
	}
	/**
	 * Scheduled start plus duration. For example, a start at 1,000,000 ms with a duration of
	 * 3,600,000 gives 4,600,000 ms. It needs a sched row, because getDate returns null without
	 * one.
	 */
	public Date getEndDate() {
		return new Date(getDate().getTime().getTime() + getLength());
	}

	/**
	 * Finds the match in the same edition, month, day and arenaRank whose matchRank is the
	 * smallest one above this match's, so the next match in the same arena slot sequence. Ranks 3,
	 * 5 and 8 give 5 as the successor of 3.
	 */
	private final static Query getNextMatch = new Query(MatchTimeWrapper.class, 6,
			"SELECT m1.* FROM cm.entityView_matches AS m1,\n"
					+ "				 cm.matches AS m2,\n"
					+ "				cm.matchNumbers AS mnr1,\n"
					+ "				cm.matchNumbers AS mnr2,\n"
					+ "				cm.rounds AS r1,\n"
					+ "				cm.rounds AS r2,\n"
					+ "				cm.divisions AS d1,\n"
					+ "				cm.divisions AS d2\n"
					+ "			WHERE mnr2.matchId = %d AND\n"
					+ "				  mnr1.matchId = m1.id AND\n"
					+ "				  mnr2.matchId = m2.id AND\n"
					+ "				  m1.roundId = r1.id AND\n"
					+ "				  m2.roundId = r2.id AND\n"
					+ "				  r1.divisionId = d1.id AND\n"
					+ "				  r2.divisionId = d2.id AND\n"
					+ "				  d1.editionId = d2.editionId AND\n"
					+ "				  mnr1.month = mnr2.month AND\n"
					+ "				  mnr1.day = mnr2.day AND\n"
					+ "				  mnr1.arenaRank = mnr2.arenaRank AND\n"
					+ "				  mnr1.matchRank > mnr2.matchRank\n"
					+ "			ORDER BY mnr1.matchRank ASC LIMIT 1\n");


	public Match getNextMatch() {
		return getNextMatch.getEntity(match);
	}

	/**
	 * Mirror of getNextMatch: it takes the largest matchRank below this match's, ordered
	 * descending with LIMIT 1.
	 */
	private final static Query getPreviousMatch = new Query(MatchTimeWrapper.class, 7,
			"SELECT m1.* FROM cm.entityView_matches AS m1,\n"
					+ "				 cm.matches AS m2,\n"
					+ "				cm.matchNumbers AS mnr1,\n"
					+ "				cm.matchNumbers AS mnr2,\n"
					+ "				cm.rounds AS r1,\n"
					+ "				cm.rounds AS r2,\n"
					+ "				cm.divisions AS d1,\n"
					+ "				cm.divisions AS d2\n"
					+ "			WHERE mnr2.matchId = %d AND\n"
					+ "				  mnr1.matchId = m1.id AND\n"
					+ "				  mnr2.matchId = m2.id AND\n"
					+ "				  m1.roundId = r1.id AND\n"
					+ "				  m2.roundId = r2.id AND\n"
					+ "				  r1.divisionId = d1.id AND\n"
					+ "				  r2.divisionId = d2.id AND\n"
					+ "				  d1.editionId = d2.editionId AND\n"
					+ "				  mnr1.month = mnr2.month AND\n"
					+ "				  mnr1.day = mnr2.day AND\n"
					+ "				  mnr1.arenaRank = mnr2.arenaRank AND\n"
					+ "				  mnr1.matchRank < mnr2.matchRank\n"
					+ "			ORDER BY mnr1.matchRank DESC LIMIT 1\n");

	public Match getPreviousMatch() {
		return getPreviousMatch.getEntity(match);
	}

	/**
	 * Counts only events of the Start class; any count above zero means started.
	 */
	public boolean isStarted() {
		return isStarted.getIntValue(match,Start.class) > 0;

	}

	@Cached(value = { Taints.results })
	private final static Query isStarted = new Query(MatchTimeWrapper.class, 10,
			"SELECT count(*) from cm.entityView_events WHERE matchId = %d AND class=%d \n");

	/**
	 * Same slot test as getNextMatch, but it also requires the same subcup and keeps no rank
	 * condition, so the wrapped match itself is part of the result, ordered by matchRank.
	 */
	private final static Query getMatches = new Query(MatchTimeWrapper.class, 8,
			"SELECT m1.* FROM cm.entityView_matches AS m1,\n"
					+ "				 cm.matches AS m2,\n"
					+ "				cm.matchNumbers AS mnr1,\n"
					+ "				cm.matchNumbers AS mnr2,\n"
					+ "				cm.rounds AS r1,\n"
					+ "				cm.rounds AS r2,\n"
					+ "				cm.divisions AS d1,\n"
					+ "				cm.divisions AS d2\n"
					+ "			WHERE mnr2.matchId = %d AND\n"
					+ "				  mnr1.matchId = m1.id AND\n"
					+ "				  mnr2.matchId = m2.id AND\n"
					+ "				  m1.roundId = r1.id AND\n"
					+ "				  m2.roundId = r2.id AND\n"
					+ "				  r1.divisionId = d1.id AND\n"
					+ "				  r2.divisionId = d2.id AND\n"
					+ "				  d1.editionId = d2.editionId AND\n"
					+ "				  d2.subcupId = d1.subcupId AND\n"
					+ "				  mnr1.month = mnr2.month AND\n"
					+ "				  mnr1.day = mnr2.day AND\n"
					+ "				  mnr1.arenaRank = mnr2.arenaRank\n"
					+ "			ORDER BY mnr1.matchRank ASC\n");

	public List<Match> getMatchGroup() {
		return getMatches.getEntities(Match.class,match);
	}

	/**
	 * Used by getTightConflicts so that a wrapper built with a null edition still scopes the
	 * conflict queries.
	 */
	private Edition getEdition() {
		if(edition == null) {
			return match.getEdition();
		}
		return edition;
	}
	/**
	 * Conflicts inside one playoff division: the two matches sit in adjacent rounds (rank differs
	 * by one, with negative ranks counted as 0), and the later match's roundRank halved equals the
	 * earlier one's. For example, roundRank 5 in round 2 pairs with roundRank 2 in round 1. The
	 * four time placeholders widen the overlap window.
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	@Filter({"sourceId = %d"})
	private final static Query getTightConflictsPlayoff = new Query(MatchTimeWrapper.class, 1321,
			"SELECT m.*, source.id AS sourceId "
			+ "		FROM cm.matches AS m,"
			+ "			 cm.matches AS source,"
			+ "			 cm.rounds AS r,"
			+ "			 cm.rounds AS sr,"
			+ "			 cm.entityView_playoffs AS d,"
			+ "			 cm.divisions AS sd,"
			+ "			 sched.scheduleEntities AS se,"
			+ "			 sched.scheduleEntities AS sse"
			+ "		WHERE m.roundId = r.id AND"
			+ "			  r.divisionId = d.id AND"
			+ "			  d.editionId = %d AND"
			+ "			  source.roundId = sr.id AND"
			+ "			  sr.divisionId = sd.id AND"
			+ "			  sd.id = d.id AND"
			+ "			  sd.editionId = d.editionId AND"
			+ "			  sd.stageId = d.stageId AND"
			+ "			  sd.categoryId = d.categoryId AND"
			+ "			  sd.subcupId = d.subcupId AND"
			+ "			  ((r.rank = greatest(sr.rank,0)+1 AND (m.roundRank/2)::integer = source.roundRank) "
			+ "			   OR (greatest(r.rank,0) + 1 = sr.rank AND (source.roundRank/2)::integer = m.roundRank)) AND"
			+ "			  se.entityId = m.id AND sse.entityId = source.id AND"
			+ "			  ((se.startTime-%d <= sse.startTime AND se.startTime+se.duration+%d >= sse.startTime)"
			+ "			   OR (sse.startTime-%d <= se.startTime AND sse.startTime+sse.duration+%d >= se.startTime)) ");

	/**
	 * Conflicts inside one division between different matches that share any home or away team
	 * position. The time window is the same as in the playoff query: m conflicts when the source
	 * starts within [m.start - t, m.start + m.duration + t], or the reverse. With m.start 100,
	 * duration 50 and t 10, that range is [90, 160].
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	@Filter({"sourceId = %d"})
	private final static Query getTightConflictsConference = new Query(MatchTimeWrapper.class, 12,
			"SELECT m.*, source.id AS sourceId "
			+ "		FROM cm.matches AS m,"
			+ "			 cm.matches AS source,"
			+ "			 cm.rounds AS r,"
			+ "			 cm.rounds AS sr,"
			+ "			 cm.divisions AS d,"
			+ "			 cm.matchTeamPositions mtp,"
			+ "			 cm.matchTeamPositions smtp,"
			+ "			 sched.scheduleEntities AS se,"
			+ "			 sched.scheduleEntities AS sse"
			+ "		WHERE source.id != m.id AND"
			+ "			  m.roundId = r.id AND"
			+ "			  r.divisionId = d.id AND"
			+ "			  d.editionId = %d AND"
			+ "			  source.roundId = sr.id AND"
			+ "			  sr.divisionId = d.id AND"
			+ "			  m.id = mtp.matchId AND"
			+ "			  source.id = smtp.matchId AND"
			+ "			  ((mtp.awayTeamPos = smtp.awayTeamPos OR mtp.awayTeamPos = smtp.homeTeamPos) "
			+ "			   OR (mtp.homeTeamPos = smtp.homeTeamPos OR mtp.homeTeamPos = smtp.awayTeamPos)) AND"
			+ "			  se.entityId = m.id AND sse.entityId = source.id AND"
			+ "			  ((se.startTime-%d <= sse.startTime AND se.startTime+se.duration+%d >= sse.startTime)"
			+ "			   OR (sse.startTime-%d <= se.startTime AND sse.startTime+sse.duration+%d >= se.startTime)) ");

	/**
	 * Links a source playoff match to matches of the pseudo-division whose pseudo team holds the
	 * playoff slot where 2^rank + roundRank equals playoffRank/2. For example, rank 2 and
	 * roundRank 1 give 5.
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	@Filter({"sourceId = %d"})
	private final static Query getTightConflictsConferenceToPlayoff = new Query(MatchTimeWrapper.class, 23423,
			"SELECT m.*, source.id AS sourceId "
			+ "		FROM cm.matches AS m,"
			+ "			 cm.matches AS source,"
			+ "            cm.entityView_pseudoTeams AS pt,"
			+ "            cm.rel_playoffTeams AS rpt,"
			+ "			 cm.rounds AS r,"
			+ "			 cm.rounds AS sr,"
			+ "			 cm.divisions AS d,"
			+ "			 cm.divisions AS sd,"
			+ "			 sched.scheduleEntities AS se,"
			+ "			 sched.scheduleEntities AS sse"
			+ "		WHERE m.roundId = r.id AND"
			+ "			  r.divisionId = d.id AND"
			+ "			  d.editionId = %d AND"
			+ "			  source.roundId = sr.id AND"
			+ "			  sr.divisionId = sd.id AND"
			+ "			  sd.editionId = d.editionId AND"
			+ "			  sd.categoryId = d.categoryId AND"
			+ "			  sd.subcupId = d.subcupId AND"
			+ "			  rpt.teamId = pt.id AND"
			+ "			  rpt.playoffId = sd.id AND"
			+ "			  d.id = pt.pseudoDivisionId AND"
			+ "			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) AND"
			+ "			  se.entityId = m.id AND sse.entityId = source.id AND"
			+ "			  ((se.startTime-%d <= sse.startTime AND se.startTime+se.duration+%d >= sse.startTime)"
			+ "			   OR (sse.startTime-%d <= se.startTime AND sse.startTime+sse.duration+%d >= se.startTime)) ");
	/**
	 * Conflicts between matches whose actors belong to teams linked by a shared team dependence.
	 * Each flag argument passes a row when the matching td column plus the flag equals 2, so flag
	 * 1 needs the column to be 1 and flag 0 needs it to be 2.
	 */
	@Filter({"sourceId = %d"})
	@Cached(value = { Taints.general, Taints.post_teamDependence, Taints.schedule })
	private final static Query getTightConflictsRelation = new Query(MatchTimeWrapper.class, 13,
			"SELECT m.*, source.id AS sourceId "
			+ "		FROM cm.matches AS m,"
			+ "			 cm.matches AS source,"
			+ "			 cm.rounds AS r,"
			+ "			 cm.rounds AS sr,"
			+ "			 cm.divisions AS d,"
			+ "			 cm.divisions AS sd,"
			+ "			 sched.scheduleEntities AS se,"
			+ "			 sched.scheduleEntities AS sse,"
			+ "			 cash.matchActors AS ma,"
			+ "			 cash.matchActors AS sma,"
			+ "			 regman.rel_teamdependenceTeams AS tdt,"
			+ "			 regman.rel_teamdependenceTeams AS stdt,"
			+ "			 regman.teamDependences AS td"
			+ "		WHERE source.id != m.id AND"
			+ "			  m.roundId = r.id AND"
			+ "			  r.divisionId = d.id AND"
			+ "			  d.editionId = %d AND"
			+ "			  source.roundId = sr.id AND"
			+ "			  sr.divisionId = sd.id AND"
			+ "			  sd.editionId = d.editionId AND"
			+ "			  ma.matchId = m.id AND"
			+ "			  sma.matchId = source.id AND"
			+ "			  ma.entityId = tdt.teamId AND"
			+ "			  sma.entityId = stdt.teamId AND"
			+ "			  stdt.dependenceId = tdt.dependenceId AND"
			+ "			  td.id = stdt.dependenceId AND"
			+ "			  (td.players + %d = 2 OR td.leaders + %d = 2 OR td.others + %d = 2) AND "
			+ "			  se.entityId = m.id AND sse.entityId = source.id AND"
			+ "			  ((se.startTime-%d <= sse.startTime AND se.startTime+se.duration+%d >= sse.startTime)"
			+ "			   OR (sse.startTime-%d <= se.startTime AND sse.startTime+sse.duration+%d >= se.startTime)) ");

	/**
	 * Calls a database update function for one match and carries the general taint.
	 */
	@Taint(Taints.general)
	private final static Query updateMatch = new Query(MatchTimeWrapper.class, 102,
			"SELECT cash.update_match(%d)");
	
	/**
	 * Public, so other code can reuse it; events are ordered by time and then by id for a stable
	 * order.
	 */
	@Cached(value = { Taints.results })
	public final static Query getEvents = new Query(MatchTimeWrapper.class, 123158,
			"SELECT * FROM cm.view_events WHERE matchid = %d ORDER BY time,id");

	/**
	 * time is the extra margin t in the overlap window, in the same units as startTime and
	 * duration. Only the team-based queries depend on teams; the dependence query always runs,
	 * with the three booleans turned into 1 or 0.
	 */
	public List<Match> getTightConflicts(long time,boolean teams, boolean players, boolean leaders, boolean other) {
		// A HashSet merges matches returned by more than one query, according to Match's equals
		// and hashCode.
		Set<Match> matches = new HashSet<Match>();
		if(teams) {
			matches.addAll(getTightConflictsPlayoff.getEntities(Match.class,match,getEdition(),time,time,time,time));
			matches.addAll(getTightConflictsConference.getEntities(Match.class,match,getEdition(),time,time,time,time));
			matches.addAll(getTightConflictsConferenceToPlayoff.getEntities(Match.class,match,getEdition(),time,time,time,time));
		}
		matches.addAll(getTightConflictsRelation.getEntities(Match.class,match,getEdition(),players ? 1 : 0,leaders ? 1 : 0,other ? 1 : 0,time,time,time,time));
		// The list follows HashSet iteration order, so callers get no defined order.
		return new ArrayList<Match>(matches);
	}
	/**
	 * Edition-wide version with no filter: it returns every match that conflicts with any source
	 * in the edition. The margin here is the match's own duration, so with start 100 and duration
	 * 50 the source must start within [50, 200].
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	private final static Query getFixedTightConflictsPlayoff = new Query(MatchTimeWrapper.class, 139921,
			"SELECT m.*, source.id AS sourceId "
			+ "		FROM cm.matches AS m,"
			+ "			 cm.matches AS source,"
			+ "			 cm.rounds AS r,"
			+ "			 cm.rounds AS sr,"
			+ "			 cm.entityView_playoffs AS d,"
			+ "			 cm.divisions AS sd,"
			+ "			 sched.scheduleEntities AS se,"
			+ "			 sched.scheduleEntities AS sse"
			+ "		WHERE m.roundId = r.id AND"
			+ "			  r.divisionId = d.id AND"
			+ "			  d.editionId = %d AND"
			+ "			  source.roundId = sr.id AND"
			+ "			  sr.divisionId = sd.id AND"
			+ "			  sd.id = d.id AND"
			+ "			  sd.editionId = d.editionId AND"
			+ "			  sd.stageId = d.stageId AND"
			+ "			  sd.categoryId = d.categoryId AND"
			+ "			  sd.subcupId = d.subcupId AND"
			+ "			  ((r.rank = greatest(sr.rank,0)+1 AND (m.roundRank/2)::integer = source.roundRank) "
			+ "			   OR (greatest(r.rank,0) + 1 = sr.rank AND (source.roundRank/2)::integer = m.roundRank)) AND"
			+ "			  se.entityId = m.id AND sse.entityId = source.id AND"
			+ "			  ((se.startTime-se.duration <= sse.startTime AND se.startTime+se.duration*2 >= sse.startTime)"
			+ "			   OR (sse.startTime-sse.duration <= se.startTime AND sse.startTime+sse.duration*2 >= se.startTime)) ");

	/**
	 * Team-position conflicts across a whole edition, using the duration-based window of
	 * getFixedTightConflictsPlayoff.
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	private final static Query getFixedTightConflictsConference = new Query(MatchTimeWrapper.class, 1992,
			"SELECT m.*, source.id AS sourceId "
			+ "		FROM cm.matches AS m,"
			+ "			 cm.matches AS source,"
			+ "			 cm.rounds AS r,"
			+ "			 cm.rounds AS sr,"
			+ "			 cm.divisions AS d,"
			+ "			 cm.matchTeamPositions mtp,"
			+ "			 cm.matchTeamPositions smtp,"
			+ "			 sched.scheduleEntities AS se,"
			+ "			 sched.scheduleEntities AS sse"
			+ "		WHERE source.id != m.id AND"
			+ "			  m.roundId = r.id AND"
			+ "			  r.divisionId = d.id AND"
			+ "			  d.editionId = %d AND"
			+ "			  source.roundId = sr.id AND"
			+ "			  sr.divisionId = d.id AND"
			+ "			  m.id = mtp.matchId AND"
			+ "			  source.id = smtp.matchId AND"
			+ "			  ((mtp.awayTeamPos = smtp.awayTeamPos OR mtp.awayTeamPos = smtp.homeTeamPos) "
			+ "			   OR (mtp.homeTeamPos = smtp.homeTeamPos OR mtp.homeTeamPos = smtp.awayTeamPos)) AND"
			+ "			  se.entityId = m.id AND sse.entityId = source.id AND"
			+ "			  ((se.startTime-se.duration <= sse.startTime AND se.startTime+se.duration*2 >= sse.startTime)"
			+ "			   OR (sse.startTime-sse.duration <= se.startTime AND sse.startTime+sse.duration*2 >= se.startTime)) ");

	/**
	 * Playoff-to-pseudo-division conflicts for a whole edition, using the same 2^rank + roundRank
	 * = playoffRank/2 pairing and the duration-based window.
	 */
	@Cached(value = { Taints.schedule, Taints.general })
	private final static Query getFixedTightConflictsConferenceToPlayoff = new Query(MatchTimeWrapper.class, 2399423,
			"SELECT m.*, source.id AS sourceId "
			+ "		FROM cm.matches AS m,"
			+ "			 cm.matches AS source,"
			+ "            cm.entityView_pseudoTeams AS pt,"
			+ "            cm.rel_playoffTeams AS rpt,"
			+ "			 cm.rounds AS r,"
			+ "			 cm.rounds AS sr,"
			+ "			 cm.divisions AS d,"
			+ "			 cm.divisions AS sd,"
			+ "			 sched.scheduleEntities AS se,"
			+ "			 sched.scheduleEntities AS sse"
			+ "		WHERE m.roundId = r.id AND"
			+ "			  r.divisionId = d.id AND"
			+ "			  d.editionId = %d AND"
			+ "			  source.roundId = sr.id AND"
			+ "			  sr.divisionId = sd.id AND"
			+ "			  sd.editionId = d.editionId AND"
			+ "			  sd.categoryId = d.categoryId AND"
			+ "			  sd.subcupId = d.subcupId AND"
			+ "			  rpt.teamId = pt.id AND"
			+ "			  rpt.playoffId = sd.id AND"
			+ "			  d.id = pt.pseudoDivisionId AND"
			+ "			  ((pow(2,sr.rank) + source.roundRank = rpt.playoffRank/2)) AND"
			+ "			  se.entityId = m.id AND sse.entityId = source.id AND"
			+ "			  ((se.startTime-se.duration <= sse.startTime AND se.startTime+se.duration*2 >= sse.startTime)"
			+ "			   OR (sse.startTime-sse.duration <= se.startTime AND sse.startTime+sse.duration*2 >= se.startTime)) ");

	/**
	 * Dependence conflicts for a whole edition; the three flags follow the same
	 * column-plus-flag-equals-2 rule as getTightConflictsRelation.
	 */
	@Cached(value = { Taints.general, Taints.post_teamDependence, Taints.schedule })
	private final static Query getFixedTightConflictsRelation = new Query(MatchTimeWrapper.class, 199313,
			"SELECT m.*, source.id AS sourceId "
			+ "		FROM cm.matches AS m,"
			+ "			 cm.matches AS source,"
			+ "			 cm.rounds AS r,"
			+ "			 cm.rounds AS sr,"
			+ "			 cm.divisions AS d,"
			+ "			 cm.divisions AS sd,"
			+ "			 sched.scheduleEntities AS se,"
			+ "			 sched.scheduleEntities AS sse,"
			+ "			 cash.matchActors AS ma,"
			+ "			 cash.matchActors AS sma,"
			+ "			 regman.rel_teamdependenceTeams AS tdt,"
			+ "			 regman.rel_teamdependenceTeams AS stdt,"
			+ "			 regman.teamDependences AS td"
			+ "		WHERE source.id != m.id AND"
			+ "			  m.roundId = r.id AND"
			+ "			  r.divisionId = d.id AND"
			+ "			  d.editionId = %d AND"
			+ "			  source.roundId = sr.id AND"
			+ "			  sr.divisionId = sd.id AND"
			+ "			  sd.editionId = d.editionId AND"
			+ "			  ma.matchId = m.id AND"
			+ "			  sma.matchId = source.id AND"
			+ "			  ma.entityId = tdt.teamId AND"
			+ "			  sma.entityId = stdt.teamId AND"
			+ "			  stdt.dependenceId = tdt.dependenceId AND"
			+ "			  td.id = stdt.dependenceId AND"
			+ "			  (td.players + %d = 2 OR td.leaders + %d = 2 OR td.others + %d = 2) AND "
			+ "			  se.entityId = m.id AND sse.entityId = source.id AND"
			+ "			  ((se.startTime-se.duration <= sse.startTime AND se.startTime+se.duration*2 >= sse.startTime)"
			+ "			   OR (sse.startTime-sse.duration <= se.startTime AND sse.startTime+sse.duration*2 >= se.startTime)) ");
	/**
	 * Runs the four edition-wide queries and merges their rows into one set, so a match found by
	 * several queries appears once.
	 */
	public static List<Match> getTightConflicts(Edition edition) {
		Set<Match> matches = new HashSet<Match>();
		matches.addAll(getFixedTightConflictsPlayoff.getEntities(Match.class,edition));
		matches.addAll(getFixedTightConflictsConference.getEntities(Match.class,edition));
		matches.addAll(getFixedTightConflictsConferenceToPlayoff.getEntities(Match.class,edition));
		// All three flags are fixed at true, so only dependences with players, leaders or others
		// equal to 1 take part.
		boolean players = true;
		boolean leaders = true;
		boolean other = true;
		matches.addAll(getFixedTightConflictsRelation.getEntities(Match.class,edition,players ? 1 : 0,leaders ? 1 : 0,other ? 1 : 0));
		return new ArrayList<Match>(matches);
	}
	/**
	 * Runs only the update function; it returns nothing and reads nothing back.
	 */
	public void update(){
		updateMatch.runQuery(match);
	}
	/**
	 * Returns the match's events in time order, with id breaking ties.
	 */
	public List<BaseEvent> getEvents() {
		return getEvents.getEntities(BaseEvent.class, match);
	}
}
