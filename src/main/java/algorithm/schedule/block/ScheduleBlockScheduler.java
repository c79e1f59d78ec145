/*
 * Schedules the matches of schedule blocks on one edition day, one block at a time. For each block
 * a JaCoP store gets a Diff2 constraint over rectangles of start minute, arena index, duration and
 * a height of 1. Block matches get open variables. Other matches and schedule items already booked
 * in the block's open arenas between the start of the day and 05:00 the next day become fixed
 * rectangles. Each block match is then placed in list order, so later matches and later blocks
 * treat earlier placements as occupied. Both public entry points turn refresh off on the changes
 * object while they work and turn it back on at the end.
 */
package algorithm.schedule.block;

import algorithm.jacop.constraints.Diff2;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import com.google.common.base.Predicate;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Location;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.wrap.MatchCache;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleBlock;
import modules.schedule.iface.ScheduleItem;
import modules.schedule.impl.OpeningHoursImpl;
import modules.schedule.impl.ScheduleBlockImpl;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

/**
 * This class schedules the matches of schedule blocks, using a JaCoP Diff2 constraint
 * over start times, arenas and durations.
 */
public class ScheduleBlockScheduler {

	/**
	 * %tQ formats a Calendar as milliseconds since the epoch, so this selects matches whose
	 * schedule entity starts inside the window at a location of the given cup.
	 */
	@Cached({Taints.schedule, Taints.location, Taints.general})
	private final static Query matches = new Query(ScheduleBlockScheduler.class, 0,
			"SELECT m.* FROM cm.entityView_matches AS m, sched.scheduleEntities AS se, locations AS l\n" +
					"	WHERE se.entityId = m.id AND\n" +
					"		l.cupId = %d AND\n" +
					"		se.startTime BETWEEN %tQ AND %tQ AND\n" +
					"		l.id = se.locationId\n" +
					"		\n"
			);

	/**
	 * The same window and cup filter as above, applied to schedule items.
	 */
	@Cached({Taints.schedule, Taints.location, Taints.general})
	private final static Query scheduleItems = new Query(ScheduleBlockScheduler.class, 3,
			"SELECT r.* FROM sched.entityView_scheduleItems AS r, cm.scheduleEntities AS se, locations AS l\n" +
					"WHERE se.entityId = r.id AND\n" +
					"	l.cupId = %d AND\n" +
					"	se.locationId = l.id AND\n" +
					"	se.startTime BETWEEN %tQ AND %tQ\n"
			);
	
	/**
	 * Schedule all schedule blocks on the supplied date.
	 */
	public static void schedule(final ProgressListener pl, final EditionDay day, final Edition edition, final SubCup subcup, final ScheduleChanges changes) {
		changes.setRefresh(false);
		
		List<ScheduleBlock> blocks = ScheduleBlockImpl.byEditionDay(day);
		
		// Preload all matches.
		MatchCache.me().getAllMatches(edition.getId(), subcup.getId());
		
		Set<Match> allMatches1 = new HashSet<Match>();
		
		for (ScheduleBlock block : blocks) {
			allMatches1.addAll(block.getMatches());
		}
		
		// Progress is counted in blocks, one unit per block.
		pl.begin(T.T("Scheduling blocks"), T.T("Scheduling the schedule blocks in order"), blocks.size());
		for (ScheduleBlock block : blocks) {
			schedule(pl, day, edition, subcup, changes, block, allMatches1);
			
			// A block's matches leave the pending set once it is scheduled, so later blocks see
			// their new times as fixed bookings.
			allMatches1.removeAll(block.getMatches());
			
			pl.work(1);
		}
		pl.end(null);
		
		changes.setRefresh(true);
	}

	/**
	 * Schedule the supplied schedule block.
	 */
	public static void schedule(final ProgressListener pl, final ScheduleBlock block, final Edition edition, final SubCup subcup, final ScheduleChanges changes) {
		changes.setRefresh(false);
		
		// Preload all matches.
		MatchCache.me().getAllMatches(edition.getId(), subcup.getId());
		
		Set<Match> allMatches1 = new HashSet<Match>();
		allMatches1.addAll(block.getMatches());
		
		pl.begin(T.T("Scheduling blocks"), T.T("Scheduling the schedule block"), 0);
		schedule(pl, block.getEditionDay(), edition, subcup, changes, block, allMatches1);
		
		allMatches1.removeAll(block.getMatches());
		
		pl.end(null);
		
		changes.setRefresh(true);
	}

	private static void schedule(final ProgressListener pl, final EditionDay day, final Edition edition, final SubCup subcup, final ScheduleChanges changes,
			ScheduleBlock block, Set<Match> allMatches) {
		Cup cup = edition.getCup();
		Store store = new Store();
		Set<Match> matches = new HashSet<Match>();
		Set<ScheduleItem> items = new HashSet<ScheduleItem>();
		
		List<Location> allArenas = new ArrayList<Location>();
		allArenas.addAll(block.getArenas());
		// Arenas that are closed on this day are dropped. The index of each remaining arena in
		// this list is the location value used by every rectangle.
		allArenas = Util.filter(allArenas, new Predicate<Location>() {

			@Override
			public boolean apply(Location arena) {
				OpeningHoursImpl oo = new OpeningHoursImpl((Arena) arena);
				return !oo.isClosed(day);
			}
			
		});
		
		Calendar startTime = day.getBeginningOfDay();
		Calendar endTime = (Calendar) startTime.clone();
		endTime.add(Calendar.DAY_OF_YEAR, 1);
		// The window runs 29 hours, from the beginning of the day until 05:00 the following day.
		endTime.add(Calendar.HOUR_OF_DAY, 5);
		
		// We should use preloading here
		matches.addAll(ScheduleBlockScheduler.matches.getEntities(Match.class, cup, startTime, endTime));
		matches.addAll(changes.getChanged(Match.class, edition, startTime, endTime, null));
				
		// We should use preloading here.		
		items.addAll(scheduleItems.getEntities(ScheduleItem.class, cup, startTime, endTime));
		items.addAll(changes.getChanged(ScheduleItem.class, edition, startTime, endTime, null));
		
		List<ScheduleBlockMatch> scheduleMatches = new ArrayList<ScheduleBlockMatch>();
		
		List<Variable> times = new ArrayList<Variable>();
		List<Variable> locations = new ArrayList<Variable>();
		List<Variable> durations = new ArrayList<Variable>();
		List<Variable> ones = new ArrayList<Variable>();
		
		// Define all variables to be bound together later on.
		
		List<Match> blockMatches = block.getMatches();

		// Matches of this block and of blocks not yet scheduled are taken out of the fixed set, so
		// their current slots do not block the search.
		matches.removeAll(allMatches);
		for (Match blockMatch : blockMatches) {
			final ScheduleBlockMatch sbm = new ScheduleBlockMatch(store, blockMatch, block, allArenas);
			times.add(sbm.getTime());
			locations.add(sbm.getLocations());
			durations.add(sbm.getDuration());
			// A height of 1 means two rectangles can only collide when they use the same arena
			// index and overlapping minutes.
			ones.add(new Variable(store, 1, 1));
			
			scheduleMatches.add(sbm);
		}
		
		for (Match m : matches) {
			Date date = changes.getHashedMatchTime(m, edition);
			if (date != null) {
				Calendar c = Util.createFromDate(date);
				Location l = changes.getHashedMatchLocation(m, edition);
				// Bookings in arenas outside the open list cannot collide and are skipped.
				if (allArenas.contains(l)) {
					// Duration in minutes includes the round's pause, matching the block matches,
					// e.g. a 50-minute match with a 10-minute pause occupies 60.
					int duration = (int) ((changes.getMatchLength(m, edition) + m.getRound().getPauseLength()) / 60000);
					int location = allArenas.indexOf(l);
					// Minutes since midnight by the clock, e.g. 14:30 gives 870.
					int time = c.get(Calendar.MINUTE) + c.get(Calendar.HOUR_OF_DAY) * 60;
					
						times.add(new Variable(store, time, time));
						locations.add(new Variable(store, location, location));
						durations.add(new Variable(store, duration, duration));
						ones.add(new Variable(store, 1, 1));
				}
			}
		}
		
		for (ScheduleItem m : items) {
			Calendar c = Util.createFromDate(changes.getItemTime(m, edition));
			Location l = changes.getItemLocation(m, edition);
			if (allArenas.contains(l)) {
				// Schedule items occupy only their own duration, with no pause added.
				int duration = (int) (changes.getItemDuration(m, edition) / 60000);
				int location = allArenas.indexOf(l);
				int time = c.get(Calendar.MINUTE) + c.get(Calendar.HOUR_OF_DAY) * 60;
				
					System.err.println("Block " + time + " - " + location + " - " + duration);
				
					times.add(new Variable(store, time, time));
					locations.add(new Variable(store, location, location));
					durations.add(new Variable(store, duration, duration));
					ones.add(new Variable(store, 1, 1));
			}
		}
		
		// Create the JaCoP constraint that uses all of the above, and apply it to the JaCoP store.
		
		final Diff2 diff2 = new Diff2(store, times, locations, durations, ones);
		diff2.doProfile = false;
		// The constraint is imposed at level 1 and propagated once, so block-match domains already
		// exclude fixed bookings. The search in ScheduleBlockMatch starts at the levels above this
		// one.
		store.setLevel(1);
		store.impose(diff2);
		store.newPropagation = true;
		store.currentConstraint = null;
		
		store.consistency();
		
		
		pl.begin(T.T("Schedule matches in block"), T.T("Scheduling matches in block with name X", block.getNameString()), scheduleMatches.size());
		
		// Each match fixes its own time and arena in the shared store before the next one
		// searches, so the order of block.getMatches() sets placement priority.
		for (ScheduleBlockMatch m : scheduleMatches) {
			m.schedule(changes, day);
			pl.work(1);
		}
		
		pl.end(null);
	}
}
