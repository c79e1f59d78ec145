/*
 * Runs the whole constraint scheduler on a drawn ten-team cup and checks its output read back from
 * ScheduleChanges. The conference rounds are set to the first play day and the playoff rounds to
 * the second before the run. Afterwards every match must have a time and one of the cup's arenas
 * on its day, inside 08:00 to 18:00. Matches that overlap may share neither an arena nor a team,
 * and each playoff match, at ladder key k, starts no earlier than the end of its feeders at keys
 * 2k and 2k+1.
 */
package algorithm.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;
import algorithm.conference.StandardConferenceLotter;
import algorithm.playoff.StandardPlayoffLotter;

import common.ProgressAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Round;
import modules.schedule.impl.RoundSchedule;

import org.junit.Test;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class ConstraintSchedulerTest {

	/**
	 * Milliseconds in a minute; times from ScheduleChanges are compared in milliseconds.
	 */
	private static final long MINUTE = 60 * 1000L;

	/**
	 * The schedule wizard's run, after the draw: the conference rounds are checked for the first
	 * day and the playoff rounds for the second, as on its round-day page. Two arenas are open
	 * 08:00 to 18:00 both days.
	 */
	@Test
	public void theWizardsRunPlacesEveryMatchOnItsDayWithinOpeningHoursWithoutClashes() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.conferencePlayoff, 2, 10, 0);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());
		LocalCategory playoffStage = cup.stage(2);
		new StandardPlayoffLotter().execute(playoffStage, new ProgressAdapter());
		List<EditionDay> days = cup.edition.getPlayDays();
		List<Match> groupMatches = new ArrayList<Match>(), playoffMatches = new ArrayList<Match>();
		for (Division d : cup.category.getDivisions()) {
			groupMatches.addAll(((Conference) d).getMatches());
			// Each conference round is tied to the first day by conference size and round rank, so
			// conferences of equal size share a schedule entry.
			for (Round r : d.getRounds())
				RoundSchedule.setRoundSchedule(cup.category, ((Conference) d).size(), r.rank(), days.get(0));
		}
		Playoff playoff = (Playoff) playoffStage.getDivisions().get(0);
		Map<Integer, Match> ladder = playoff.getCompleteLadder();
		playoffMatches.addAll(ladder.values());
		for (Round r : playoff.getRounds())
			RoundSchedule.setRoundSchedule(playoffStage, -1, r.rank(), days.get(1));
		// Conferences of 4, 3 and 3 give 6 + 3 + 3 = 12 round-robin matches, and the eight-place
		// bracket gives 5.
		assertEquals(12, groupMatches.size());
		assertEquals(5, playoffMatches.size());

		ScheduleChanges changes = new ScheduleChanges();
		// Times and arenas are written into changes, not into the matches, so every check reads
		// them from there.
		new ConstraintScheduler(changes).execute(cup.subCup, cup.edition, new ProgressAdapter());

		List<Match> all = new ArrayList<Match>(groupMatches);
		all.addAll(playoffMatches);
		for (Match m : all) {
			Date start = changes.getMatchTime(m);
			assertNotNull(m + " is not scheduled", start);
			assertTrue(cup.arenas.contains(changes.getMatchLocation(m)));
			EditionDay day = groupMatches.contains(m) ? days.get(0) : days.get(1);
			assertEquals(day, cup.edition.getEditionDay(start));
			// 08:00 of the expected day; closing is 10 hours later, at 18:00.
			long opens = day.getBeginningOfDay().getTimeInMillis() + 8 * 60 * MINUTE;
			assertTrue(start.getTime() >= opens && end(changes, m, cup) <= opens + 10 * 60 * MINUTE);
			for (Match other : all)
				if (other != m && overlap(changes, m, other, cup)) {
					assertFalse(m + " and " + other + " share an arena", changes.getMatchLocation(m).equals(changes.getMatchLocation(other)));
					assertFalse(m + " and " + other + " share a team", shareTeam(m, other));
				}
		}
		// a playoff match starts after the matches whose winners play it
		for (Map.Entry<Integer, Match> e : ladder.entrySet())
			for (int feeder = 2 * e.getKey(); feeder <= 2 * e.getKey() + 1; feeder++)
				if (ladder.containsKey(feeder))
					assertTrue(changes.getMatchTime(e.getValue()).getTime() >= end(changes, ladder.get(feeder), cup));
	}

	/**
	 * End time in milliseconds: the start plus the match length that changes gives for this
	 * edition.
	 */
	private static long end(ScheduleChanges changes, Match m, SampleCup cup) {
		return changes.getMatchTime(m).getTime() + changes.getMatchLength(m, cup.edition);
	}

	/**
	 * Half-open intervals: a match ending at 09:25 and one starting at 09:25 do not overlap.
	 */
	private static boolean overlap(ScheduleChanges changes, Match a, Match b, SampleCup cup) {
		return changes.getMatchTime(a).getTime() < end(changes, b, cup) && changes.getMatchTime(b).getTime() < end(changes, a, cup);
	}

	/**
	 * True when any team of one match equals any team of the other, on either side.
	 */
	private static boolean shareTeam(Match a, Match b) {
		return a.getHomeTeam().equals(b.getHomeTeam()) || a.getHomeTeam().equals(b.getAwayTeam())
				|| a.getAwayTeam().equals(b.getHomeTeam()) || a.getAwayTeam().equals(b.getAwayTeam());
	}
}
