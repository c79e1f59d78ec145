/*
 * Tests two club schema routines, each on a test-database connection rolled back after the test.
 * The first is the coordinates of a name club, taken from the registration clubs linked to it. The
 * second is the internal association register, where a second add for the same sport, nation and
 * name replaces the first, and delete removes the entry.
 */
package db.construction;

import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The club schema: where a name club is, and the association registers. */
public class ClubRoutinesTest {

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
	public void aNameClubLiesInTheMiddleOfItsClubs() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		int nation = intValue(c, "SELECT public.nationsCreate(0, 4, 'Sverige', 'SE', ?, ?)", cup.language, cup.currency);
		int nameClub = intValue(c, "SELECT club.nameClubsCreate(0, 182, 'IFK', ?, ?, ?)", nation, cup.edition, cup.subCup);
		// Each pass makes a form, a post on that form and a registration club from the post, links
		// the club to the name club, and stores its latitude as text in the club's address
		// details.
		for (double latitude : new double[] { 57.0, 59.0 }) {
			int form = intValue(c, "SELECT regman.formsCreate(0, 35)");
			int post = intValue(c, "SELECT regman.postsCreate(0, 36, ?)", form);
			int club = intValue(c, "SELECT club.registrationClubsCreate(0, 94, ?, ?, ?)", post, cup.edition, cup.subCup);
			TestDatabase.execute(c, "INSERT INTO club.rel_nameClubs (registrationClubId, nameClubId) VALUES (?, ?)", club, nameClub);
			value(c, "SELECT public.insert_addressDetails(0, ?, 'latitude', ?)", club, "" + latitude);
		}
		// Latitudes 57.0 and 59.0 must give 58.0, halfway between them, within 0.001.
		assertEquals(58.0, (Double) value(c, "SELECT latitude FROM club.nameClubs_coordinates WHERE nameClubId = ?", nameClub), 0.001);
	}

	@Test
	public void anAssociationIsRegisteredOncePerSportNationAndName() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		int nation = intValue(c, "SELECT public.nationsCreate(0, 4, 'Sverige', 'SE', ?, ?)", cup.language, cup.currency);
		value(c, "SELECT club.internalAssociationRegister_add(0, ?, ?, 'IFK', '1', 'Väst', '', '', 'Göteborg')", cup.sport, nation);
		value(c, "SELECT club.internalAssociationRegister_add(0, ?, ?, 'IFK', '2', 'Väst', '', '', 'Göteborg')", cup.sport, nation);
		// Only association id "2" is read back for the sport, so the second add replaced the first
		// rather than adding a row beside it.
		assertEquals("2", value(c, "SELECT associationId FROM club.internalAssociationRegister WHERE sportId = ?", cup.sport));
		// Deleting by sport, nation and name, without the association id, leaves no row for the
		// sport.
		value(c, "SELECT club.internalAssociationRegister_delete(0, ?, ?, 'IFK')", cup.sport, nation);
		assertEquals(0, intValue(c, "SELECT count(*) FROM club.internalAssociationRegister WHERE sportId = ?", cup.sport));
	}
}
