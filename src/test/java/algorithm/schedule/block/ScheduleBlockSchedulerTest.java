/*
 * Builds a schedule block as the panel would and runs ScheduleBlockScheduler on it, reading
 * results from ScheduleChanges. The block names a day, a start time, arenas and round ranks per
 * conference size. The scheduler fills the block's matches and writes their times and arenas. The
 * first test checks the packing from 09:00 on two arenas; the second closes one arena for the day
 * and expects every match on the other.
 */
package algorithm.schedule.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;
import algorithm.conference.StandardConferenceLotter;

import common.ProgressAdapter;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.schedule.iface.ScheduleBlock;
import modules.schedule.impl.ScheduleBlockImpl;
import modules.schedule.impl.rounds.ConferenceRoundRank;
import modules.schedule.impl.rounds.DivisionSize;
import modules.schedule.impl.rounds.RoundRankCategory;

import org.junit.Test;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class ScheduleBlockSchedulerTest {

	/**
	 * Milliseconds in a minute; block start times and match times are in milliseconds.
	 */
	private static final long MINUTE = 60 * 1000L;

	/**
	 * A block made as the schedule-block panel makes it: the first day from 09:00 on both arenas,
	 * with the first round of the conferences of four and of three.
	 */
	@Test
	public void theBlocksMatchesArePackedFromItsStartOnItsArenasWithoutOverlap() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.conferencePlayoff, 2, 10, 0);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());
		EditionDay day = cup.edition.getPlayDays().get(0);
		ScheduleBlock block = ScheduleBlockImpl.construct(cup.edition, cup.subCup);
		block.setName("Förmiddag");
		block.setEditionDay(day);
		// The start time is an offset from the beginning of the day: 9 hours, i.e. 09:00.
		block.setStartTime(9 * 60 * MINUTE);
		block.setArenas(cup.arenas);
		Set<Integer> sizes = new HashSet<Integer>();
		// Distinct conference sizes, here 4 and 3, so one round rank per size is added for round
		// 0.
		for (Division d : cup.category.getDivisions())
			sizes.add(((Conference) d).size());
		for (int size : sizes)
			block.addRoundRank(new RoundRankCategory(new ConferenceRoundRank(new DivisionSize(cup.category.getStage(), size), 0), cup.category.getCategory()));

		ScheduleChanges changes = new ScheduleChanges();
		ScheduleBlockScheduler.schedule(new ProgressAdapter(), block, cup.edition, cup.subCup, changes);

		List<Match> matches = block.getMatches();
		// The test expects all twelve conference matches in this block.
		assertEquals(12, matches.size());
		// 09:00 on the block's day in milliseconds, the earliest start any match may have.
		long nine = day.getBeginningOfDay().getTimeInMillis() + 9 * 60 * MINUTE;
		long last = 0;
		for (Match m : matches) {
			Date start = changes.getMatchTime(m);
			assertNotNull(m + " is not scheduled", start);
			assertTrue(start.getTime() >= nine);
			assertTrue(cup.arenas.contains(changes.getMatchLocation(m)));
			last = Math.max(last, start.getTime());
			// On the same arena two starts less than 25 minutes apart would overlap, 25 being the
			// 20 minutes of play plus 5.
			for (Match other : matches)
				if (other != m && changes.getMatchLocation(m).equals(changes.getMatchLocation(other)))
					assertFalse(m + " and " + other + " overlap", Math.abs(start.getTime() - changes.getMatchTime(other).getTime()) < 25 * MINUTE);
		}
		// twelve matches of 20 + 5 minutes on two arenas: six slots
		assertEquals(nine + 5 * 25 * MINUTE, last);
	}

	/**
	 * The same block on the second day, when the first of its arenas is closed that day: all of
	 * its matches go to the open arena, one after the other.
	 */
	@Test
	public void theBlocksMatchesKeepOutOfAnArenaClosedOnItsDay() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.conferencePlayoff, 2, 10, 0);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());
		EditionDay day = cup.edition.getPlayDays().get(1);
		// A maximum game count of 0 closes arena 0 for this day only; the finally block removes
		// that limit again so it does not stay on the arena after the test.
		cup.arenas.get(0).getOpeningHours().setMaxGameCount(day, 0);
		try {
			ScheduleBlock block = ScheduleBlockImpl.construct(cup.edition, cup.subCup);
			block.setName("Eftermiddag");
			block.setEditionDay(day);
			// 13:00 on the second day.
			block.setStartTime(13 * 60 * MINUTE);
			block.setArenas(cup.arenas);
			// Only round 0 of the conferences of four is placed in this block.
			block.addRoundRank(new RoundRankCategory(new ConferenceRoundRank(new DivisionSize(cup.category.getStage(), 4), 0), cup.category.getCategory()));

			ScheduleChanges changes = new ScheduleChanges();
			ScheduleBlockScheduler.schedule(new ProgressAdapter(), block, cup.edition, cup.subCup, changes);

			Set<Long> starts = new HashSet<Long>();
			for (Match m : block.getMatches()) {
				// With arena 0 closed, every match must be at arena 1.
				assertEquals(m + " is in the closed arena", cup.arenas.get(1), changes.getMatchLocation(m));
				// On a single arena two matches at the same start would collide, so every start
				// must be new.
				assertTrue(m + " overlaps", starts.add(changes.getMatchTime(m).getTime()));
			}
		} finally {
			cup.arenas.get(0).getOpeningHours().removeMaxGameCount(day);
		}
	}
}
