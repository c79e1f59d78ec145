package db.construction;

import static db.construction.TestDatabase.intValue;
import static db.construction.TestDatabase.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The public schema: entity writes, texts, tags, the location tree, devices and messages. */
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

	@Test
	public void entityWritesTakeSqlValues() throws Exception {
		int language = intValue(c, "SELECT public.languagesCreate(0, 2, 'sv', 'Svenska')");
		value(c, "SELECT public.update_entities(0, 'languages', 'name', $$'O''Brien'$$, ?)", language);
		assertEquals("O'Brien", value(c, "SELECT name FROM public.entityView_languages WHERE id = ?", language));
		value(c, "SELECT public.update_entities_array(0, 'languages', ARRAY['code', 'name'], ARRAY['$$en$$', '$$English$$'], ?)", language);
		assertEquals("en", value(c, "SELECT code FROM public.languages WHERE id = ?", language));
		assertEquals("English", value(c, "SELECT name FROM public.languages WHERE id = ?", language));
		int user = intValue(c, "SELECT public.usersCreate(0, 3, 'a@b.se')");
		value(c, "SELECT public.update_entities(0, 'users', 'email', NULL, ?)", user);
		assertNull(value(c, "SELECT email FROM public.users WHERE id = ?", user));
		value(c, "SELECT public.addEntityTag(0, ?, 'hall')", language);
		assertEquals("hall", value(c, "SELECT value FROM public.entityTags WHERE entityId = ?", language));
		value(c, "SELECT public.update_settings(0, 'color', 'red', ?)", language);
		value(c, "SELECT public.update_settings(0, 'color', 'blue', ?)", language);
		assertEquals("blue", value(c, "SELECT value FROM public.settings WHERE entityId = ? AND name = 'color'", language));
		value(c, "SELECT public.delete_entities(0, ?)", language);
		assertEquals(0, intValue(c, "SELECT count(*) FROM public.searchTags WHERE entityId = ?", language));
	}

	@Test
	public void staticTextsAreMadeOnceAndTranslated() throws Exception {
		int language = intValue(c, "SELECT public.languagesCreate(0, 2, 'sv', 'Svenska')");
		int text = intValue(c, "SELECT getStaticText('test.key', ?)", language);
		assertEquals(text, intValue(c, "SELECT getStaticText_withCode('test.key', 'sv')"));
		assertNull(value(c, "SELECT read(?, ?)", text, language));
		value(c, "SELECT translate(?, ?, 'Hej')", text, language);
		value(c, "SELECT translate(?, ?, 'Hejsan')", text, language);
		assertEquals("Hejsan", value(c, "SELECT read(?, ?)", text, language));
		value(c, "SELECT removeTranslation(?, ?)", text, language);
		assertNull(value(c, "SELECT read(?, ?)", text, language));
	}

	@Test
	public void appendedLocationsNestInsideTheirParent() throws Exception {
		TestDatabase.Cup cup = new TestDatabase.Cup(c);
		int area = intValue(c, "SELECT public.locationsCreate(0, 5, ?)", cup.cup);
		int arena1 = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		int arena2 = intValue(c, "SELECT sched.arenasCreate(0, 57, ?)", cup.cup);
		int earth = intValue(c, "SELECT id FROM public.entityView_locations WHERE lft = 0");
		value(c, "SELECT appendChild(0, ?, ?)", earth, area);
		value(c, "SELECT appendChild(0, ?, ?)", area, arena1);
		value(c, "SELECT appendChild(0, ?, ?)", area, arena2);
		assertEquals(area, intValue(c, "SELECT public.getLocationParent(?)", arena2));
		assertEquals(area, intValue(c, "SELECT parentId FROM locationParents WHERE id = ?", arena1));
		assertEquals(6, intValue(c, "SELECT rgt FROM public.locations WHERE id = ?", area));
		assertEquals(earth, intValue(c, "SELECT public.getLocationParent(?)", area));
	}

	@Test
	public void aDeviceRequestIsAllowedOnce() throws Exception {
		int device = intValue(c, "SELECT public.devicesCreate(0, 90, 'ipad')");
		assertEquals(1, intValue(c, "SELECT public.allowRequest(0, ?, 'r1', 'goal')", device));
		assertEquals(0, intValue(c, "SELECT public.allowRequest(0, ?, 'r1', 'goal')", device));
		value(c, "SELECT public.setDeviceResponse(0, ?, 'r1', 'OK', 'done')", device);
		assertEquals("done", value(c, "SELECT response FROM deviceLog WHERE deviceId = ? AND requestId = 'r1'", device));
		assertEquals("INV-1", value(c, "SELECT shortest_prefix(v) FROM (VALUES ('INV-10'), ('INV-12'), ('INV-1')) AS r (v)"));
	}
}
