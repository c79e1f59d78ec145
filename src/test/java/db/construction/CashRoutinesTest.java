/*
 * Tests the rows the cash schema derives from cm data, on a fresh test-database cup and one
 * connection rolled back after each test. The setup makes three teams, a conference holding them
 * in slots 1 to 3, one round and two matches. Goals are added through goal, and finishing matches
 * updates cached matches, tables, events and the dirty queues that the tests poll.
 */
package db.construction;

import static db.construction.TestDatabase.execute;
import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cash schema: cached matches, tables, ladders and the dirty rows the server polls. */
public class CashRoutinesTest {

	private Connection c;
	private TestDatabase.Cup cup;
	/**
	 * m1 sets slot 1 (t1) at home against slot 2 (t2); m2 sets slot 3 (t3) at home against slot 1
	 * (t1).
	 */
	private int t1, t2, t3, conference, m1, m2;

	@Before
	public void setUp() throws Exception {
		c = TestDatabase.connect();
		cup = new TestDatabase.Cup(c);
		t1 = cup.team(c);
		t2 = cup.team(c);
		t3 = cup.team(c);
		conference = intValue(c, "SELECT cm.conferencesCreate(0, 20, ?, ?, ?, ?)", cup.category, cup.stage, cup.edition, cup.subCup);
		for (int slot = 1; slot <= 3; slot++)
			intValue(c, "SELECT cm.update_teamSlot_setTeam(0, ?, ?, ?)", new int[] { t1, t2, t3 }[slot - 1], conference, slot);
		int round = intValue(c, "SELECT cm.roundsCreate(0, 18, ?, 1)", conference);
		m1 = intValue(c, "SELECT cm.matchesCreate(0, 16, ?, 1)", round);
		m2 = intValue(c, "SELECT cm.matchesCreate(0, 16, ?, 2)", round);
		intValue(c, "SELECT cm.update_matchTeamPositions(0, ?, 1, 2)", m1);
		intValue(c, "SELECT cm.update_matchTeamPositions(0, ?, 3, 1)", m2);
	}

	@After
	public void tearDown() throws Exception {
		c.rollback();
		c.close();
	}

	/**
	 * side is "home" or "away"; the goal is created first and its value is then overwritten with
	 * an update.
	 */
	private void goal(int match, String side, int value) throws Exception {
		int goal = intValue(c, "SELECT cm.goalsCreate(0, 83, ?, 1, ?)", side, match);
		execute(c, "UPDATE cm.goals SET value = ? WHERE id = ?", value, goal);
	}

	@Test
	public void aFinishedMatchMovesTheTableAndIsPolledOnce() throws Exception {
		// m1 ends 2 to 1: t1 is home with result "win" and 3 points and ranks first, while t2
		// ranks third, below t3, who has not played.
		goal(m1, "home", 2);
		goal(m1, "away", 1);
		execute(c, "UPDATE cm.matches SET finished = 1 WHERE id = ?", m1);

		assertEquals(t1, intValue(c, "SELECT homeId FROM cash.matches WHERE matchId = ?", m1));
		assertEquals("win", value(c, "SELECT homeResultState FROM cash.matches WHERE matchId = ?", m1));
		assertEquals(3, intValue(c, "SELECT homePoints FROM cash.matches WHERE matchId = ?", m1));
		assertEquals(t1, intValue(c, "SELECT teamId FROM cash.conferenceResults WHERE conferenceId = ? AND rank = 1", conference));
		assertEquals(t2, intValue(c, "SELECT teamId FROM cash.conferenceResults WHERE conferenceId = ? AND rank = 3", conference));
		// The cached event for m1 carries the home score, 2.
		assertEquals(2, intValue(c, "SELECT homeResult FROM cash.events WHERE matchId = ?", m1));

		// Polling drains the queue: the first poll returns m1 with its cup once, and a second poll
		// right after returns no rows.
		assertEquals(1, intValue(c, "SELECT count(*) FROM cash.poll_dirtyMatches() WHERE matchId = ? AND cupId = ?", m1, cup.cup));
		assertEquals(0, intValue(c, "SELECT count(*) FROM cash.poll_dirtyMatches()"));
		assertEquals(1, intValue(c, "SELECT count(*) FROM cash.poll_dirtyConferences() WHERE conferenceId = ?", conference));
		// m1 has two dirty events, one for each goal.
		assertEquals(2, intValue(c, "SELECT count(*) FROM cash.poll_dirtyEvents() AS dirty WHERE dirty.matchId = ?", m1));
	}

	@Test
	public void aPseudoTeamBecomesTheWinnerOnceTheConferenceIsPlayed() throws Exception {
		// A playoff with a pseudo team tied to the conference, a round and a final, with the
		// pseudo team and t3 added at positions 2 and 3.
		int playoff = intValue(c, "SELECT cm.playoffsCreate(0, 14, ?, ?, ?, ?)", cup.category, cup.stage, cup.edition, cup.subCup);
		int winner = intValue(c, "SELECT cm.pseudoTeamsCreate(0, 17, ?, 1, ?, ?, ?)", conference, cup.category, cup.edition, cup.subCup);
		int round = intValue(c, "SELECT cm.roundsCreate(0, 18, ?, 0)", playoff);
		int fin = intValue(c, "SELECT cm.matchesCreate(0, 16, ?, 0)", round);
		intValue(c, "SELECT cm.insert_playoffTeams(0, ?, 2, ?)", playoff, winner);
		intValue(c, "SELECT cm.insert_playoffTeams(0, ?, 3, ?)", playoff, t3);
		// After the refresh, the pseudo team is the final's home side and the final ranks 1 in
		// view_playoff.
		value(c, "SELECT cash.refresh_playoff(?)", playoff);
		assertEquals(winner, intValue(c, "SELECT homeId FROM cash.matches WHERE matchId = ?", fin));
		assertEquals(1, intValue(c, "SELECT rank FROM cm.view_playoff WHERE id = ?", fin));

		// m2 ends 0 to 1, so t1 wins both matches. Once both matches are finished, the pseudo team
		// resolves to t1 in cash.realTeams, the final's home side becomes t1, and the conference
		// counts as a finished division.
		goal(m2, "away", 1);
		execute(c, "UPDATE cm.matches SET finished = 1 WHERE id IN (?, ?)", m1, m2);
		assertEquals(t1, intValue(c, "SELECT homeId FROM cash.matches WHERE matchId = ?", fin));
		assertEquals(t1, intValue(c, "SELECT teamId FROM cash.realTeams WHERE entityId = ?", winner));
		assertEquals(1, intValue(c, "SELECT count(*) FROM cash.view_finishedDivisions WHERE id = ?", conference));
	}

	@Test
	public void anEmptySlotHidesItsMatches() throws Exception {
		// Emptying slot 3 removes t3, who plays only m2, so m2 alone enters cash.hidden and m1
		// stays visible.
		intValue(c, "SELECT cm.update_teamSlot_setTeam(0, NULL, ?, 3)", conference);
		assertEquals(1, intValue(c, "SELECT count(*) FROM cash.hidden WHERE entityId IN (?, ?)", m1, m2));
		assertEquals(m2, intValue(c, "SELECT entityId FROM cash.hidden WHERE entityId IN (?, ?)", m1, m2));
	}
}
