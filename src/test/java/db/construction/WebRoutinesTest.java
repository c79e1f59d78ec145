/*
 * Exercises web routines through SQL on a TestDatabase connection. The tests cover page content
 * chosen by language with a fallback, device numbers per edition, two-way app user friends and
 * skills, and merging pending API changes for an entity. Each test's rows are rolled back in
 * tearDown.
 */
package db.construction;

import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The web schema: page contents, app devices and users, and API changes. */
public class WebRoutinesTest {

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
	public void aPageShowsTheContentOfTheLanguageElseItsFirst() throws Exception {
		// Three languages are created, but only sv and en get content.
		int sv = intValue(c, "SELECT public.languagesCreate(0, 2, 'sv', 'Svenska')");
		int en = intValue(c, "SELECT public.languagesCreate(0, 2, 'en', 'English')");
		int de = intValue(c, "SELECT public.languagesCreate(0, 2, 'de', 'Deutsch')");
		int page = intValue(c, "SELECT web.pagesCreate(0, 115)");
		int svContent = intValue(c, "SELECT web.pageContentsCreate(0, 116, ?, ?)", page, sv);
		int enContent = intValue(c, "SELECT web.pageContentsCreate(0, 116, ?, ?)", page, en);
		// With content in the language, that content is returned; for de, which has none, the sv
		// content made first is returned.
		assertEquals(enContent, intValue(c, "SELECT web.getUsableContent(?, ?)", page, en));
		assertEquals(svContent, intValue(c, "SELECT web.getUsableContent(?, ?)", page, de));
		// The view lists both contents of the page.
		assertEquals(2, intValue(c, "SELECT count(*) FROM web.entityView_pageContent WHERE pageId = ?", page));
	}

	@Test
	public void devicesAreNumberedPerEditionAndFriendsGoBothWays() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		assertEquals(1, intValue(c, "SELECT web.add_deviceEditionNumber(0, 'a', ?)", cup.edition));
		assertEquals(2, intValue(c, "SELECT web.add_deviceEditionNumber(0, 'b', ?)", cup.edition));
		// Asking again with key 'a' returns its existing number 1 instead of a new one.
		assertEquals(1, intValue(c, "SELECT web.add_deviceEditionNumber(0, 'a', ?)", cup.edition));
		int anna = intValue(c, "SELECT web.appUsersCreate(0, 203)");
		int bo = intValue(c, "SELECT web.appUsersCreate(0, 203)");
		// Anna is made the friend of Bo, and the row looked up from Bo's side shows that the other
		// direction is stored too.
		value(c, "SELECT web.makeAppUserFriends(?, ?)", anna, bo);
		assertEquals(anna, intValue(c, "SELECT friendAppUserId FROM web.rel_appUserFriends WHERE appUserId = ?", bo));
		// The skill is named by its column, here power, and set for the edition.
		value(c, "SELECT web.setAppUserSkill(?, ?, 'power', 7)", anna, cup.edition);
		assertEquals(7, intValue(c, "SELECT power FROM web.rel_appUserSkills WHERE appUserId = ?", anna));
	}

	@Test
	public void anEntityHasOnePendingApiChange() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		int first = intValue(c, "SELECT web.handle_apiChange(0, ?, 31, ?)", cup.edition, cup.edition);
		// A second change for the same entity leaves one row, not two.
		int second = intValue(c, "SELECT web.handle_apiChange(0, ?, 31, ?)", cup.edition, cup.edition);
		assertEquals(1, intValue(c, "SELECT count(*) FROM web.apiChanges WHERE entityId = ?", cup.edition));
		value(c, "SELECT web.remove_apiChange(0, ?)", second);
		// Once the id from the second call is removed, neither id remains, so the second call
		// reused or replaced the first row.
		assertEquals(0, intValue(c, "SELECT count(*) FROM web.apiChanges WHERE id IN (?, ?)", first, second));
	}
}
