/*
 * Works out a team's schedule statistics per play day: match counts, first and last start times,
 * resting time between matches, day length and arenas used. Each method fetches the team's matches
 * again, but takes every time and location from the ScheduleChanges object for the given edition
 * rather than from the query's starttime column. getMatches(Edition) groups the timed matches by
 * EditionDay, and the count, pause and arena methods build on that grouping. Methods that return a
 * Date give Date(0) when no usable time exists, so callers should treat the epoch as "none".
 */
package modules.cup.wrap;

import com.google.common.base.Predicate;

import common.CountMap;
import common.HashListMap;
import common.Tuple;
import common.Util;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Team;
import modules.cup.impl.MatchImpl;
import modules.schedule.iface.Arena;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class TeamScheduleWrapper {

	/**
	 * Unscheduled matches have a null starttime and sort first because of the COALESCE.
	 */
	private static final Query getMatches = new Query(TeamScheduleWrapper.class, 0,
			"SELECT m.*, starttime FROM"
			+ "				cash.matchActors AS ma,"
			+ "				cm.entityView_matches AS m"
			+ "				LEFT JOIN sched.scheduleEntities ON scheduleEntities.entityId = m.id"
			+ "		WHERE m.id = ma.matchId AND ma.entityId = %d"
			+ "		ORDER BY COALESCE(starttime,0)");
	private Team team;
	private ScheduleChanges changes;
	private Edition edition;

	public TeamScheduleWrapper(Team team, ScheduleChanges changes,Edition edition) {
		this.team = team;
		this.changes = changes;
		this.edition = edition;
	}
		
	public CountMap<EditionDay> getMatchCounts(){
		CountMap<EditionDay> map = new  CountMap<EditionDay>();
		// Every play day is seeded first, so a day with no matches still appears, presumably with
		// a count of zero.
		map.init(team.getEdition().getPlayDays());
		HashListMap<EditionDay, Match> matches = getMatches(edition);
		for(EditionDay day: matches.keySet()){
			map.add(day, matches.get(day).size());
		}
		return map;
	}
	
	/**
	 * Long.MAX_VALUE is a sentinel for "no match yet"; for example, matches at 09:00 and 11:00 on
	 * the day give 09:00, and no qualifying match gives Date(0).
	 */
	public Date getFirstGameTime(EditionDay day) {
		DataSet ds = getMatches.runQuery(team);
		long firstGameTime = Long.MAX_VALUE;
		while(ds.next()){
			Match m = (Match) ds.getEntity();
			Date date = changes.getHashedMatchTime(m, edition);
			if(date != null && 
					day.contains(Util.createFromDate(date)) 
					&& date.getTime() > 0
					&& date.getTime() < firstGameTime)
				firstGameTime = date.getTime();
		}
		if(firstGameTime == 0 || firstGameTime == Long.MAX_VALUE)
			return new Date(0);
		return new Date(firstGameTime);
	}

	public Date getFirstGameTime() {
		DataSet ds = getMatches.runQuery(team);
		long firstGameTime = Long.MAX_VALUE;
		while(ds.next()){
			Match m = (Match) ds.getEntity();
			Date date = changes.getHashedMatchTime(m, edition);
			if(date != null && 
					date.getTime() > 0
					&& date.getTime() < firstGameTime)
				firstGameTime = date.getTime();
		}
		if(firstGameTime == 0 || firstGameTime == Long.MAX_VALUE)
			return new Date(0);
		return new Date(firstGameTime);
	}

	public Date getLastGameTime(EditionDay day) {
		DataSet ds = getMatches.runQuery(team);
		long lastGameTime = 0;
		while(ds.next()){
			Match m = (Match) ds.getEntity();
			Date date = changes.getHashedMatchTime(m, edition);
			if(date != null && 
					day.contains(Util.createFromDate(date)) 
					&& date.getTime() > 0
					&& date.getTime() > lastGameTime)
				lastGameTime = date.getTime();
		}
		if(lastGameTime == 0)
			return new Date(0);
		return new Date(lastGameTime);
	}

	/**
	 * Both time and length come from the latest-starting match. For example, a 14:00 start with a
	 * 40-minute length and a 5-minute pause ends at 14:45; if no match qualifies, the result is
	 * Date(0) with no length added.
	 */
	public Date getLastGameEndTime(EditionDay day) {
		DataSet ds = getMatches.runQuery(team);
		long lastGameTime = 0;
		long length = 0;
		while(ds.next()){
			Match m  = (Match) ds.getEntity();
			Date date = changes.getHashedMatchTime(m, edition);
			if(date != null && 
					day.contains(Util.createFromDate(date)) 
					&& date.getTime() > 0
					&& date.getTime() > lastGameTime){
				lastGameTime = date.getTime();
				length = changes.getMatchLength(m,edition);
				// The rule template's pause length is in minutes, hence the 60000 factor.
				length += m.getRuleTemplate().getPauseLength()*60000;
			}
		}
		if(lastGameTime == 0)
			return new Date(0);
		return new Date(lastGameTime + length);
	}
	public Date getLastGameTime() {
		DataSet ds = getMatches.runQuery(team);
		long lastGameTime = 0;
		while(ds.next()){
			Match m = (Match) ds.getEntity();
			Date date = changes.getHashedMatchTime(m, edition);
			if(date != null && 
					date.getTime() > 0
					&& date.getTime() > lastGameTime)
				lastGameTime = date.getTime();
		}
		if(lastGameTime == 0)
			return new Date(0);
		return new Date(lastGameTime);
	}


	/**
	 * Matches with no time, a non-positive time, or a time that falls on no edition day are
	 * dropped.
	 */
	private HashListMap<EditionDay, Match> getMatches(Edition edition) {
		HashListMap<EditionDay, Match> matches = new HashListMap<EditionDay, Match>();
		DataSet ds = getMatches.runQuery(team);
		while(ds.next()){
			Match m = (Match) ds.getEntity();
			Date date = changes.getHashedMatchTime(m, edition);
			if(date != null && 
					date.getTime() > 0){
				EditionDay day = edition.getEditionDay(date);
				if(day != null){
					matches.add(day,m);
				}
			}
		}
		return matches;
	}

	/**
	 * Fewer than two matches give an empty list. Each gap uses the later match's length and pause;
	 * for example, starts at 10:00 and 11:00 with a 40-minute length and a 5-minute pause give
	 * 60-40-5=15 minutes.
	 */
	public List<Integer> getPauses(EditionDay day) {
		List<Match> matches = getMatches(edition).get(day);
		if(matches.size() < 2)
			return new ArrayList<Integer>();
		Collections.sort(matches, new Comparator<Match>() {
			@Override
			public int compare(Match o1, Match o2) {
				Date d1 = changes.getHashedMatchTime(o1, edition);
				Date d2 = changes.getHashedMatchTime(o2, edition);
				return Util.compare(d1, d2);
			}
		});
		// Filtering runs after sorting, so the comparator must accept null times; afterwards every
		// remaining match has a time, so the loop cannot meet a null.
		matches = Util.filter(matches, new Predicate<Match>() {
			@Override
			public boolean apply(Match m) {
				return changes.getHashedMatchTime(m, edition) != null;
			}
		});
		List<Integer> pauses = new ArrayList<Integer>();
		Date lastDate = changes.getHashedMatchTime(matches.get(0), edition);
		for(Match m: matches.subList(1, matches.size())){
			Date thisDate = changes.getHashedMatchTime(m, edition);
			int pause = (int) ((thisDate.getTime()-lastDate.getTime())/60000);
			pause -= changes.getMatchLength(m, edition)/60000;
			pause -= m.getRuleTemplate().getPauseLength();
			pauses.add(pause);
			lastDate = thisDate;
		}
		return pauses;
	}
	public HashListMap<EditionDay, Integer> getPauses(){
		HashListMap<EditionDay, Integer> pauses = new HashListMap<EditionDay, Integer>();
		for(EditionDay day: edition.getPlayDays()){
			pauses.addAll(day, getPauses(day));
		}
		return pauses;
	}

	/**
	 * A day with fewer than two matches has no pauses, and coalesce turns the empty maximum into
	 * 0.
	 */
	public Integer getLongestRest(EditionDay day) {
		return Util.coalesce(Util.max(getPauses(day)),0);
	}

	public Integer getLongestRest(){
		return Util.coalesce(Util.max(getPauses().flatValues()),0);
	}
	/**
	 * Measured in minutes from the first start to the last end; a day without matches yields 0,
	 * since both ends are Date(0).
	 */
	public Integer getLongestDay(EditionDay day) {
		return (int) ((getLastGameEndTime(day).getTime() - getFirstGameTime(day).getTime())/60000);
	}
	/**
	 * Only a strictly longer day replaces the current best, so ties keep the earlier play day; if
	 * no day lasts over 0 minutes, the day is null with 0.
	 */
	public Tuple<EditionDay, Integer> getLongestDay() {
		EditionDay longestDay = null;
		int longestTime = 0;
		for(EditionDay day: edition.getPlayDays()){
			int dayTime = getLongestDay(day);
			if(dayTime > longestTime){
				longestDay = day;
				longestTime = dayTime;
			}
		}
		return Tuple.create(longestDay, longestTime);
	}

	/**
	 * A HashSet removes duplicates, so the returned order is unspecified.
	 */
	public List<Arena> getArenas(EditionDay day) {
		Set<Arena> arenas = new HashSet<Arena>();
		for(Match m: getMatches(edition).get(day)){
			Arena a = (Arena) changes.getHashedMatchLocation(m,edition);
			if(a != null)
				arenas.add(a);
		}
		List<Arena> list = new ArrayList<Arena>(arenas);
		return list;
	}

	/**
	 * Unlike the per-day version, this covers all of the team's matches, including those with no
	 * scheduled time.
	 */
	public List<Arena> getArenas() {
		Set<Arena> arenas = new HashSet<Arena>();
		for(Match m: getMatches.getEntities(MatchImpl.class,team)){
			Arena a = (Arena) changes.getHashedMatchLocation(m,edition);
			if(a != null)
				arenas.add(a);
		}
		List<Arena> list = new ArrayList<Arena>(arenas);
		return list;
	}
}
