/*
 * Tests public schema routines, each on a test-database connection rolled back after the test. It
 * covers the seeded reference rows the code looks up, generic entity writes that take SQL literal
 * text, and static texts with their translations. It also covers the nested-set location tree,
 * device request logging and shortest_prefix. Lookups by code reuse the Java classes' own query
 * templates through String.format, so the test runs the same SQL the code runs.
 */
package db.construction;

import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.update.Update;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import modules.EntityFactory;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.sizes.Soccer3v3;
import modules.schedule.impl.sizes.Soccer8;
import modules.schedule.impl.sizes.SoccerFussball;
import modules.schedule.impl.sizes.SoccerLarge;
import modules.schedule.impl.sizes.SoccerMedium;
import modules.schedule.impl.sizes.SoccerSmall;
import modules.schedule.impl.surface.PlasticSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The public schema: reference rows, entity writes, texts, tags, the location tree, devices and messages. */
public class PublicRoutinesTest {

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

	/** The rows that the jobs look up by a fixed code, name or id, through the code's own lookups where they are public. */
	@Test
	public void theRowsTheCodeLooksUpAreBuilt() throws Exception {
		// getQuery gives a template with a placeholder for the code; intValue reads the id that
		// the filled-in query selects.
		int sv = intValue(c, String.format(LanguageImpl.getByCode.getQuery(), "sv"));
		assertTrue(intValue(c, String.format(LanguageImpl.getByCode.getQuery(), "en")) > 0);
		assertTrue(intValue(c, String.format(CurrencyImpl.getByCode.getQuery(), "nok")) > 0);
		for (String code : new String[] { "NO", "FI", "DK" })
			assertTrue(code, intValue(c, String.format(NationImpl.getByCode.getQuery(), code)) > 0);
		// CupBuilder takes the cup's language and currency from its nation, and makes three admins
		assertEquals(sv, intValue(c, "SELECT defLangId FROM public.nations WHERE code = 'se'"));
		// The default currency of nation se must be the row that the currency lookup finds for
		// "sek".
		assertEquals(intValue(c, String.format(CurrencyImpl.getByCode.getQuery(), "sek")), intValue(c, "SELECT defCurrId FROM public.nations WHERE code = 'se'"));
		assertEquals(3, intValue(c, "SELECT count(*) FROM public.users WHERE email IN ('admin1@cups.example', 'admin2@cups.example', 'admin3@cups.example')"));
		assertEquals(1, intValue(c, "SELECT count(*) FROM cm.sports WHERE alphaName = 'Utefotboll'"));
		// SizeImpl.getSoccerSizes, the arena wizard's surface, ColorImpl.getAntiColor and getStandardColor, Update.getCurrentVersion
		int[] sizes = { 10226204, 251, 250, 1337148, 2927627, 12061181 };
		List<Class<? extends SizeImpl>> classes = Arrays.asList(Soccer8.class, SoccerLarge.class, SoccerSmall.class, SoccerFussball.class, SoccerMedium.class, Soccer3v3.class);
		// sizes and classes are parallel arrays: the capability with the id at index i must have
		// feature Size and the class id of classes.get(i).
		for (int i = 0; i < sizes.length; i++)
			assertEquals(EntityFactory.lookupClassId(classes.get(i)), intValue(c, "SELECT class FROM public.capabilities WHERE id = ? AND feature = 'Size'", sizes[i]));
		assertEquals(1, intValue(c, "SELECT count(*) FROM public.capabilities WHERE class = ?", EntityFactory.lookupClassId(PlasticSurface.class)));
		// The two color rows are checked only by the sum of their three channels.
		assertEquals(0, intValue(c, "SELECT red + green + blue FROM public.colors WHERE id = 271"));
		assertEquals(765, intValue(c, "SELECT red + green + blue FROM public.colors WHERE id = 272"));
		assertEquals(1, intValue(c, "SELECT count(*) FROM public.colors WHERE name = 'blue'"));
		assertEquals(1, intValue(c, "SELECT count(*) FROM public.versions WHERE id = ?", Update.getCurrentVersionId()));
		// and no new entity takes one of those ids
		assertTrue(intValue(c, "SELECT public.entitiesCreate(0, 13)") > Update.getCurrentVersionId());
	}

	@Test
	public void entityWritesTakeSqlValues() throws Exception {
		int language = intValue(c, "SELECT public.languagesCreate(0, 2, 'sv', 'Svenska')");
		// The value is passed as SQL text: $$'O''Brien'$$ hands over 'O''Brien', which the routine
		// turns into O'Brien. A bare NULL sets the column to null.
		value(c, "SELECT public.update_entities(0, 'languages', 'name', $$'O''Brien'$$, ?)", language);
		assertEquals("O'Brien", value(c, "SELECT name FROM public.entityView_languages WHERE id = ?", language));
		// The array form pairs columns and values by position, each value in its own $$ quoting.
		value(c, "SELECT public.update_entities_array(0, 'languages', ARRAY['code', 'name'], ARRAY['$$en$$', '$$English$$'], ?)", language);
		assertEquals("en", value(c, "SELECT code FROM public.languages WHERE id = ?", language));
		assertEquals("English", value(c, "SELECT name FROM public.languages WHERE id = ?", language));
		int user = intValue(c, "SELECT public.usersCreate(0, 3, 'a@b.se')");
		value(c, "SELECT public.update_entities(0, 'users', 'email', NULL, ?)", user);
		assertNull(value(c, "SELECT email FROM public.users WHERE id = ?", user));
		value(c, "SELECT public.addEntityTag(0, ?, 'hall')", language);
		assertEquals("hall", value(c, "SELECT value FROM public.entityTags WHERE entityId = ?", language));
		value(c, "SELECT public.update_settings(0, 'color', 'red', ?)", language);
		// A second update_settings call for the same entity and name replaces the first, so "blue"
		// is read back.
		value(c, "SELECT public.update_settings(0, 'color', 'blue', ?)", language);
		assertEquals("blue", value(c, "SELECT value FROM public.settings WHERE entityId = ? AND name = 'color'", language));
		// Deleting the entity also removes its search tags.
		value(c, "SELECT public.delete_entities(0, ?)", language);
		assertEquals(0, intValue(c, "SELECT count(*) FROM public.searchTags WHERE entityId = ?", language));
	}

	@Test
	public void staticTextsAreMadeOnceAndTranslated() throws Exception {
		int language = intValue(c, "SELECT id FROM public.languages WHERE code = 'sv'");
		// Looking up by language id and by language code gives the same text id, and an
		// untranslated text reads as its key.
		int text = intValue(c, "SELECT getStaticText('test.key', ?)", language);
		assertEquals(text, intValue(c, "SELECT getStaticText_withCode('test.key', 'sv')"));
		assertEquals("test.key", value(c, "SELECT read(?, ?)", text, language));
		value(c, "SELECT translate(?, ?, 'Hej')", text, language);
		// The second translate overwrites "Hej"; after removeTranslation the text reads as its key
		// again, while a text from newText reads as null.
		value(c, "SELECT translate(?, ?, 'Hejsan')", text, language);
		assertEquals("Hejsan", value(c, "SELECT read(?, ?)", text, language));
		value(c, "SELECT removeTranslation(?, ?)", text, language);
		assertEquals("test.key", value(c, "SELECT read(?, ?)", text, language));
		assertNull(value(c, "SELECT read(newText(?), ?)", language, language));
	}

	@Test
	public void appendedLocationsNestInsideTheirParent() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		int area = intValue(c, "SELECT public.locationsCreate(0, 5, ?)", cup.cup);
		int arena1 = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		int arena2 = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		// The root of the location tree is the row with lft 0.
		int earth = intValue(c, "SELECT id FROM public.entityView_locations WHERE lft = 0");
		value(c, "SELECT appendChild(0, ?, ?)", earth, area);
		value(c, "SELECT appendChild(0, ?, ?)", area, arena1);
		value(c, "SELECT appendChild(0, ?, ?)", area, arena2);
		assertEquals(area, intValue(c, "SELECT public.getLocationParent(?)", arena2));
		assertEquals(area, intValue(c, "SELECT parentId FROM locationParents WHERE id = ?", arena1));
		// With root lft 0, the area spans 1 to 6 and the arenas take 2 to 3 and 4 to 5, so the
		// area's rgt is 6.
		assertEquals(6, intValue(c, "SELECT rgt FROM public.locations WHERE id = ?", area));
		assertEquals(earth, intValue(c, "SELECT public.getLocationParent(?)", area));
	}

	@Test
	public void aDeviceRequestIsAllowedOnce() throws Exception {
		int device = intValue(c, "SELECT public.devicesCreate(0, 90, 'ipad')");
		// allowRequest returns 1 for a new request id on the device and 0 when the same id comes
		// again.
		assertEquals(1, intValue(c, "SELECT public.allowRequest(0, ?, 'r1', 'goal')", device));
		assertEquals(0, intValue(c, "SELECT public.allowRequest(0, ?, 'r1', 'goal')", device));
		value(c, "SELECT public.setDeviceResponse(0, ?, 'r1', 'OK', 'done')", device);
		assertEquals("done", value(c, "SELECT response FROM deviceLog WHERE deviceId = ? AND requestId = 'r1'", device));
		// Used as an aggregate over INV-10, INV-12 and INV-1, shortest_prefix returns INV-1.
		assertEquals("INV-1", value(c, "SELECT shortest_prefix(v) FROM (VALUES ('INV-10'), ('INV-12'), ('INV-1')) AS r (v)"));
	}
}
