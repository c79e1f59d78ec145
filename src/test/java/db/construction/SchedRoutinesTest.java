/*
 * Exercises sched routines on a fresh cup that setUp builds from TestDatabase.Cup. The tests cover
 * arena lookup by edition through a location tree, opening hours cloned across edition days,
 * moving schedule blocks and rounds by rank, and swapping the scheduled times of two rounds. All
 * rows are rolled back in tearDown.
 */
package db.construction;

import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;

import modules.schedule.impl.ArenaImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The sched schema: an edition's arenas, opening hours, schedule blocks and swapped rounds. */
public class SchedRoutinesTest {

	private Connection c;
	/**
	 * Made anew for each test; its edition, sub cup, category and stage ids feed the routine
	 * calls.
	 */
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
	public void anEditionListsTheArenasThatNoArenaHolds() throws Exception {
		// A plain location that serves as the area holding the arenas.
		int area = intValue(c, "SELECT public.locationsCreate(0, 5, ?)", cup.cup);
		int arena = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		int field = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		// Builds the tree root (the location with lft 0) > area > arena > field, with the field
		// nested inside an arena.
		value(c, "SELECT appendChild(0, (SELECT id FROM public.locations WHERE lft = 0), ?)", area);
		value(c, "SELECT appendChild(0, ?, ?)", area, arena);
		value(c, "SELECT appendChild(0, ?, ?)", arena, field);
		// Both the arena and the field are tied to the edition.
		for (int location : new int[] { arena, field })
			TestDatabase.execute(c, "INSERT INTO cm.rel_editionLocations (editionId, locationId) VALUES (?, ?)", cup.edition, location);
		// The edition id is formatted into ArenaImpl's query, and string_agg joins the resulting
		// ids. The expected single id shows that the field is left out because the arena holds it.
		assertEquals("" + arena, value(c, "SELECT string_agg(id::text, ',') FROM (" + String.format(ArenaImpl.getAllByEdition.getQuery(), cup.edition) + ") AS a"));
	}

	@Test
	public void openingHoursAreSetAndClonedToTheOtherDays() throws Exception {
		int arena = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		int day1 = intValue(c, "SELECT cm.editionDaysCreate(0, 126, ?, 11, 7, 2030)", cup.edition);
		int day2 = intValue(c, "SELECT cm.editionDaysCreate(0, 126, ?, 12, 7, 2030)", cup.edition);
		// Day 1 gets opening time 480 and a maximum of 12 games.
		value(c, "SELECT sched.update_openingTime(0, ?, ?, 480)", arena, day1);
		value(c, "SELECT sched.update_maxGameCount(0, ?, ?, 12)", arena, day1);
		// Cloning from day 1 copies its hours to the other edition days, so day 2 reads 480.
		value(c, "SELECT sched.clone_OpeningHours(0, ?, ?)", arena, day1);
		assertEquals(480, intValue(c, "SELECT openingTime FROM sched.openingHours WHERE arenaId = ? AND editionDayId = ?", arena, day2));
		// Passing NULL stores NULL rather than keeping the old count.
		value(c, "SELECT sched.update_maxGameCount(0, ?, ?, NULL)", arena, day2);
		assertNull(value(c, "SELECT maxGameCount FROM sched.openingHours WHERE arenaId = ? AND editionDayId = ?", arena, day2));
	}

	@Test
	public void blocksAndTheirRoundsChangePlaces() throws Exception {
		int a = intValue(c, "SELECT sched.scheduleBlocksCreate(0, 251, ?, ?)", cup.edition, cup.subCup);
		int b = intValue(c, "SELECT sched.scheduleBlocksCreate(0, 251, ?, ?)", cup.edition, cup.subCup);
		// Ranks are set directly: a is 1 and b is 2.
		TestDatabase.execute(c, "UPDATE sched.scheduleBlocks SET rank = CASE WHEN id = ? THEN 1 ELSE 2 END WHERE id IN (?, ?)", a, a, b);
		// Increasing b's rank moves it to rank 1.
		value(c, "SELECT sched.increaseRank_scheduleBlock(0, ?, ?, ?)", cup.subCup, cup.edition, b);
		assertEquals(1, intValue(c, "SELECT rank FROM sched.scheduleBlocks WHERE id = ?", b));
		// Rounds 1 and 2 are added to block a with the same argument 4.
		for (int round = 1; round <= 2; round++)
			value(c, "SELECT sched.insert_scheduleBlockRound(0, ?, ?, ?, ?, 4, ?, ?)", cup.subCup, cup.edition, cup.category, cup.stage, round, a);
		// Decreasing round 1's rank gives it rank 2 in the block.
		value(c, "SELECT sched.decreaseRank_scheduleBlockRound(0, ?, ?, ?, ?, 4, 1, ?)", cup.subCup, cup.edition, cup.category, cup.stage, a);
		assertEquals(2, intValue(c, "SELECT rank FROM sched.rel_scheduleBlockRounds WHERE scheduleBlockId = ? AND roundRank = 1", a));
	}

	@Test
	public void switchedRoundsTradeTheirTimes() throws Exception {
		// Two rounds of one conference, each with a single match.
		int conference = intValue(c, "SELECT cm.conferencesCreate(0, 20, ?, ?, ?, ?)", cup.category, cup.stage, cup.edition, cup.subCup);
		int r1 = intValue(c, "SELECT cm.roundsCreate(0, 18, ?, 1)", conference);
		int r2 = intValue(c, "SELECT cm.roundsCreate(0, 18, ?, 2)", conference);
		int m1 = intValue(c, "SELECT cm.matchesCreate(0, 16, ?, 1)", r1);
		int m2 = intValue(c, "SELECT cm.matchesCreate(0, 16, ?, 1)", r2);
		int arena = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		// Match 1 starts at 1000 and match 2 at 5000, both in the same arena.
		value(c, "SELECT cm.insert_scheduleEntities(0, ?, ?, 1000, 10)", arena, m1);
		value(c, "SELECT cm.insert_scheduleEntities(0, ?, ?, 5000, 10)", arena, m2);
		// Switching the rounds trades their times, so match 1 now starts at 5000 (the column comes
		// back as a Long). Match 2 stays in the same arena.
		value(c, "SELECT sched.switchScheduleEntities(0, ?, ?)", r1, r2);
		assertEquals(5000L, value(c, "SELECT startTime FROM sched.scheduleEntities WHERE entityId = ?", m1));
		assertEquals(arena, intValue(c, "SELECT arenaId FROM sched.rel_scheduleEntities WHERE entityId = ?", m2));
	}
}
