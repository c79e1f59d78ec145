package algorithm.schedule.block;

import org.jacop.core.FailException;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import common.Util;

import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.schedule.iface.ScheduleBlock;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

/**
 * 
 * This class represents a match in the schedule block. We attempt to schedule it here.
 * 
 *
 */
public class ScheduleBlockMatch {
	private Match match;
	private Variable timeVariable;
	private Variable locationVariable;
	private Variable durationVariable;
	private List<Location> allArenas;
	private ScheduleBlock block;
	private long duration;
	private Store store;
	
	public ScheduleBlockMatch(final Store store, final Match match, final ScheduleBlock block, final List<Location> arenas) {
		this.match = match;
		this.block = block;
		this.allArenas = arenas;
		
		// Times are in minutes from the beginning of the day, matching the conversion back in
		// schedule(). For example, 600 means 10:00.
		int startTime = (int) (block.getStartTime() / 60000L);
		timeVariable = new Variable(store, startTime, 48 * 60); // Upper bound of 48 hours, in minutes.
		// This is an index into arenas, the block's arenas open on the day, as the fixed bookings
		// use. It is used again to pick the arena when the move is made.
		locationVariable = new Variable(store, 0, allArenas.size() - 1);
		
		// The saved change uses the playing length only. The constraint duration below also
		// includes the pause, so the next match cannot start during it. For example, 20 min play
		// plus 5 min pause gives 25.
		this.duration = match.getRound().getMatchLength();
		int duration = (int) (match.getRound().getMatchLength() + match.getRound().getPauseLength()) / 60000;
		
		durationVariable = new Variable(store, duration, duration);
		
		this.store = store;
	}
	
	public Variable getTime() {
		return timeVariable;
	}
	
	public Variable getLocations() {
		return locationVariable;
	}
	
	public Variable getDuration() {
		return durationVariable;
	}

	/**
	 * Schedule the match according to possible choices determined by the JaCoP algorithm.
	 */
	public void schedule(final ScheduleChanges changes, final EditionDay day) {
		int duration = durationVariable.min();

		System.err.println("****** Scheduling " + match);
		boolean consistency = false;
		// Each attempt pushes a new store level above the current one, so it can be undone without
		// touching earlier decisions.
		int level = store.level;
		while (!consistency) {
			level++;

			// try all times starting early.
			int time = timeVariable.min();
			store.setLevel(level);
			System.err.println("TIME = " + time + " at level " + level);
			// Fixes the earliest remaining start time and propagates.
			timeVariable.domain.in(level, timeVariable, time, time);
			store.currentConstraint = null;
			consistency = store.consistency();

			if (!consistency) {
				// Undoes the failed start time. The exclusion is then posted at the same level.
				store.removeLevel(level);
				store.setLevel(level - 1);
				store.setLevel(level);
				// Removes the whole window from the failed start. For example, with a failed 600
				// and a duration of 25, starts 600 to 624 are removed.
				timeVariable.domain.inComplement(level, timeVariable, time, time + duration - 1);
				store.currentConstraint = null;
				store.consistency();
				System.err.println("TIME != " + time + " at level " + level);
			} else {
				boolean consistency2 = false;
				int timeLevel = level;
				while (!consistency2) {
					// Tries the lowest remaining arena index first.
					int arenaIndex = locationVariable.min();
					level++;
					store.setLevel(level);

					System.err.println("ARENA = " + arenaIndex + " at level " + level);
					locationVariable.domain.in(level, locationVariable, arenaIndex, arenaIndex);
					store.currentConstraint = null;
					store.newPropagation = true;
					consistency2 = store.consistency();

					if (!consistency2) {
						store.removeLevel(level);
						store.setLevel(level - 1);
						store.setLevel(level);
						try {
							locationVariable.domain.inComplement(level, locationVariable, arenaIndex, arenaIndex);
							store.currentConstraint = null;
							store.consistency();
							System.err.println("ARENA != " + arenaIndex + " at level " + level);
						} catch (final FailException e) {
							consistency = false;
							System.err.println("ARENAINDEX FAILED at level " + level);

							// remove all arena attempts levels.
							while (level > timeLevel) {
								store.removeLevel(level--);
								store.setLevel(level);
							}

							// Remove the time at this level, and move on to the next time attempt. 
							
							store.removeLevel(level);
							store.setLevel(level - 1);
							store.setLevel(level);
							timeVariable.domain.inComplement(level, timeVariable, time, time + duration - 1);
							store.currentConstraint = null;
							store.consistency();
							System.err.println("TIME != " + time + " at level " + level);

							break;
						}
					}
				}
			}
		}

		System.err.println("****** Finished scheduling " + match);

		// Make move

		long time = day.getBeginningOfDay().getTimeInMillis();
		// Turns minutes into milliseconds after the day start. For example, 615 becomes 36,900,000
		// ms, which is 10:15.
		time += (long) (timeVariable.domain.min() * 60000);

		changes.schedule(match, allArenas.get(locationVariable.domain.min()), false);
		changes.schedule(match, Util.createFromMillis(time), this.duration, false);
	}
}
