/*
 * Drives WebCup's scoreboard device services through the test web server. A device is created,
 * pointed at the cup, the edition and the arena by successive Set calls, and then asked for a
 * team's matches and its group table. The helper match returns a pattern's first capture group and
 * fails the test when the pattern is absent.
 */
package modules.web.service.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * The scoreboard devices' services (/service/applet/...) on WebCup: a new device leases an arena,
 * and shows a team's matches and its group's table.
 */
public class AppletServicesTest {

	@Test
	public void aDeviceLeasesAnArenaAndShowsATeamsMatchesAndTable() throws Exception {
		WebCup.build();
		String applet = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",service/applet/";
		// The new device's id comes from the Mobile element in CreateMobile's answer, and every
		// later call names the device by that id.
		String mobile = match("<Mobile id=\"(\\d+)\"", TestWebServer.get(TestWebServer.REG_HOST, applet + "CreateMobile").body);
		TestWebServer.get(TestWebServer.REG_HOST, applet + "Set?id=" + mobile + "&type=cup&eid=" + WebCup.cup.getId());
		TestWebServer.get(TestWebServer.REG_HOST, applet + "Set?id=" + mobile + "&type=edition&eid=" + WebCup.edition.getId());
		TestWebServer.get(TestWebServer.REG_HOST, applet + "Set?id=" + mobile + "&type=arena&eid=" + WebCup.arena.getId());
		String arenas = TestWebServer.get(TestWebServer.REG_HOST, applet + "Get?id=" + mobile + "&type=arena").body;
		assertTrue(arenas, arenas.contains("<Arena id=\"" + WebCup.arena.getId() + "\" label=\"Pitch 1\" selected=\"true\"/>"));

		// the home team of the third match played 1-1, lost 1-2 (or won) and won 3-1
		int team = WebCup.matches.get(2).getCachedMatch().getHomeId();
		String matches = TestWebServer.get(TestWebServer.REG_HOST, applet + "TeamMatches?tid=" + team).body;
		// Counts Match elements with split(..., -1), which gives one piece more than the number of
		// occurrences.
		assertEquals(matches, 3, matches.split("<Match ", -1).length - 1);
		assertTrue(matches, matches.contains("<result>3 - 1</result>"));
		assertTrue(matches, matches.contains("nbr=\"01060103\""));

		String table = TestWebServer.get(TestWebServer.REG_HOST, applet + "TeamConferenceTable?tid=" + team).body;
		// The table must have five <r> rows, and no cell may print null.
		assertEquals(table, 5, table.split("<r>", -1).length - 1);
		assertFalse(table, table.contains("null"));
	}

	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
