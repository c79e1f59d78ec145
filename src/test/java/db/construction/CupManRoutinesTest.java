/*
 * Tests cm schema routines on a fresh TestDatabase cup, rolling back after each test. It covers
 * team slots with the team and division views, per-category settings for the cup's edition and sub
 * cup, and the numbering of edition days with the lookup of the day a time falls on. It also
 * covers placing a match on an arena. Values are written through the routines and read back from
 * the tables and cash views they feed.
 */
package db.construction;

import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cm schema: conference slots, category settings, edition days and scheduling. */
public class CupManRoutinesTest {

	private Connection c;
	private TestDatabase.Cup cup;

	@Before
	public void setUp() throws Exception {
		c = TestDatabase.connect();
		cup = new TestDatabase.Cup(c);
	}

	@After
	public void tearDown() throws Exception {
		c.rollback();
		c.close();
	}

	@Test
	public void aTeamHoldsOneSlotAndShowsInTheTeamViews() throws Exception {
		int team = cup.team(c);
		int conference = intValue(c, "SELECT cm.conferencesCreate(0, 20, ?, ?, ?, ?)", cup.category, cup.stage, cup.edition, cup.subCup);
		// Putting the same team into slot 2 right after slot 1 leaves its conferenceRank at 2.
		value(c, "SELECT cm.update_teamSlot_setTeam(0, ?, ?, 1)", team, conference);
		value(c, "SELECT cm.update_teamSlot_setTeam(0, ?, ?, 2)", team, conference);
		assertEquals(2, intValue(c, "SELECT conferenceRank FROM cm.rel_conferenceTeams WHERE teamId = ?", team));
		assertEquals(conference, intValue(c, "SELECT divisionId FROM cm.view_teamDivisions WHERE teamId = ?", team));
		// view_teams gives the team class 24, and view_divisions gives the conference the 20
		// passed to conferencesCreate.
		assertEquals(24, intValue(c, "SELECT class FROM cm.view_teams WHERE id = ?", team));
		assertEquals(20, intValue(c, "SELECT class FROM cm.view_divisions WHERE id = ?", conference));
		// Deleting unlocked teams for the category, stage, edition and sub cup takes the team out
		// of view_teamDivisions.
		value(c, "SELECT cm.delete_unlockedTeams(0, ?, ?, ?, ?)", cup.category, cup.stage, cup.edition, cup.subCup);
		assertEquals(0, intValue(c, "SELECT count(*) FROM cm.view_teamDivisions WHERE teamId = ?", team));
	}

	@Test
	public void categorySettingsAreKeptPerEditionAndSubCup() throws Exception {
		value(c, "SELECT cm.update_localCategory_setTeamLimit(0, ?, ?, ?, 16)", cup.category, cup.subCup, cup.edition);
		value(c, "SELECT cm.update_localCategory_setRegistrationSuffix(0, ?, ?, ?, 'P12')", cup.category, cup.subCup, cup.edition);
		// The lot stages go in as an integer array and are read back as the text "{3,4}".
		value(c, "SELECT cm.update_localCategory_publishLot(0, ?, ?, ?, array[3,4]::integer[])", cup.category, cup.subCup, cup.edition);
		assertEquals(16, intValue(c, "SELECT teamLimit FROM cm.rel_editionCategories WHERE categoryId = ?", cup.category));
		assertEquals("P12", value(c, "SELECT registrationSuffix FROM cm.rel_editionCategories WHERE categoryId = ?", cup.category));
		assertEquals("{3,4}", value(c, "SELECT publishedLotStages::text FROM cm.rel_editionCategories WHERE categoryId = ?", cup.category));
	}

	@Test
	public void editionDaysAreNumberedByDateAndMatchTimesFindTheirDay() throws Exception {
		// The days are created later date first; index follows the date, not the creation order,
		// so the earlier day gets 1 and the later day 2.
		int later = intValue(c, "SELECT cm.editionDaysCreate(0, 126, ?, 12, 7, 2030)", cup.edition);
		int first = intValue(c, "SELECT cm.editionDaysCreate(0, 126, ?, 11, 7, 2030)", cup.edition);
		assertEquals(1, intValue(c, "SELECT index FROM cm.editionDays WHERE id = ?", first));
		assertEquals(2, intValue(c, "SELECT index FROM cm.editionDays WHERE id = ?", later));
		// Noon on the later day in epoch milliseconds, the unit get_editionDayId is given, so the
		// lookup must return the later day.
		long noonOfLater = (Long) value(c, "SELECT (EXTRACT(EPOCH FROM make_timestamptz(2030, 7, 12, 12, 0, 0)) * 1000)::bigint");
		assertEquals(later, intValue(c, "SELECT cm.get_editionDayId(0, ?, ?)", cup.edition, noonOfLater));
		assertEquals(true, value(c, "SELECT cm.isDaySameOrAfter(?, ?)", later, first));
		assertEquals(false, value(c, "SELECT cm.in_editionDayInterval(?, ?, ?)", first, later, later));
	}

	@Test
	public void aMatchHasOnePlaceInTheSchedule() throws Exception {
		int conference = intValue(c, "SELECT cm.conferencesCreate(0, 20, ?, ?, ?, ?)", cup.category, cup.stage, cup.edition, cup.subCup);
		int round = intValue(c, "SELECT cm.roundsCreate(0, 18, ?, 1)", conference);
		int match = intValue(c, "SELECT cm.matchesCreate(0, 16, ?, 1)", round);
		int arena = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		// A second insert for the same match replaces the first: one schedule row remains, with
		// start 2000 and end 2000 + 600000 = 602000.
		value(c, "SELECT cm.insert_scheduleEntities(0, ?, ?, 1000, 600000)", arena, match);
		value(c, "SELECT cm.insert_scheduleEntities(0, ?, ?, 2000, 600000)", arena, match);
		assertEquals(1, intValue(c, "SELECT count(*) FROM sched.scheduleEntities WHERE entityId = ?", match));
		assertEquals(2000L, value(c, "SELECT startTime FROM cash.matches WHERE matchId = ?", match));
		assertEquals(602000L, value(c, "SELECT endTime FROM cash.view_matchTable WHERE matchId = ?", match));
		// Removing the match from the schedule clears its arena in cash.matches to null.
		value(c, "SELECT cm.delete_scheduleEntities(0, ?)", match);
		assertEquals(null, value(c, "SELECT arenaId FROM cash.matches WHERE matchId = ?", match));
	}
}
