/*
 * Tests the lodging schema on a fresh cup, rolled back after the test. It builds a lodging type
 * and an alternative for the edition, plus an area location with a school lodging placed under it
 * and a dorm in the school. It then books a team on the alternative, lodges that booking in the
 * dorm and checks the area the team sleeps in, before and after unlodging.
 */
package db.construction;

import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The lodging schema: bookings of teams, dorms and the area where a team sleeps. */
public class LodgingRoutinesTest {

	private Connection c;

	@Before
	public void setUp() throws Exception {
		c = TestDatabase.connect();
	}

	@After
	public void tearDown() throws Exception {
		c.rollback();
		c.close();
	}

	@Test
	public void aBookedTeamSleepsInTheAreaOfItsDorms() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		int team = cup.team(c);
		int type = intValue(c, "SELECT lodging.lodgingTypesCreate(0, 49, 'School')");
		int alternative = intValue(c, "SELECT regman.lodgingAlternativesCreate(0, 53, 'Floor', ?, ?)", type, cup.edition);
		int area = intValue(c, "SELECT public.locationsCreate(0, 5, ?)", cup.cup);
		int school = intValue(c, "SELECT lodging.lodgingsCreate(0, 50, ?, ?)", type, cup.cup);
		// The area is given lft 1 and rgt 2 by hand, so appendChild has nested-set bounds to
		// insert the school into.
		TestDatabase.execute(c, "UPDATE public.locations SET lft = 1, rgt = 2 WHERE id = ?", area);
		value(c, "SELECT appendChild(0, ?, ?)", area, school);
		int dorm = intValue(c, "SELECT lodging.dormsCreate(0, 51, ?, ?)", school, cup.edition);

		// Booking the same team on the same alternative again returns the same relation id and
		// updates its persons from 12 to 14.
		int entity = intValue(c, "SELECT lodging.relate_lodgingAlternativeTeams(0, ?, ?, 12)", alternative, team);
		assertEquals(entity, intValue(c, "SELECT lodging.relate_lodgingAlternativeTeams(0, ?, ?, 14)", alternative, team));
		assertEquals(14, intValue(c, "SELECT persons FROM lodging.rel_lodgingClubTeams WHERE teamId = ?", team));
		value(c, "SELECT lodging.lodge(0, ?, ?, 2)", dorm, entity);
		// With the booking lodged in the dorm, the team's area is the one the school was appended
		// to; after unlodge the lookup gives null.
		assertEquals(area, intValue(c, "SELECT lodging.getTeamLodgingArea(?)", team));
		value(c, "SELECT lodging.unlodge(0, ?)", entity);
		assertEquals(null, value(c, "SELECT lodging.getTeamLodgingArea(?)", team));
	}
}
