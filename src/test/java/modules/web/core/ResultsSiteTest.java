package modules.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The results site of WebCup (results.<base>/<cup>,<edition>/...), as its visitors reach it: the
 * pages of web/templates/pages/result/Standard.
 */
public class ResultsSiteTest {

	private static final String HOST = WebCup.RESULTS_HOST;

	@BeforeClass
	public static void build() throws Exception {
		WebCup.build();
	}

	@Test
	public void theGroupTeamAndMatchPagesShowTheStandingsAndResults() throws Exception {
		TestWebServer.Answer start = TestWebServer.get(HOST, WebCup.results(""));
		assertEquals(start.body, 200, start.status);
		assertTrue(start.body, start.body.contains("<h2>Boys 12</h2>"));
		// a group of four: three played, each team in the standings, the played results in the matches
		assertEquals(start.body, 4, count(start.body, "/result/team/"));
		assertTrue(start.body, start.body.contains("<b>3</b> - 1"));

		int team = WebCup.matches.get(2).getCachedMatch().getHomeId();
		TestWebServer.Answer teamPage = TestWebServer.get(HOST, WebCup.results("team/" + team));
		assertEquals(teamPage.body, 200, teamPage.status);
		assertEquals(teamPage.body, 3, count(teamPage.body, "/result/live/"));
		assertTrue(teamPage.body, teamPage.body.contains("<b>3</b> - 1"));

		TestWebServer.Answer match = TestWebServer.get(HOST, WebCup.results("live/" + WebCup.matches.get(1).getId()));
		assertEquals(match.body, 200, match.status);
		assertTrue(match.body, match.body.contains("<p class=\"result\"><b>2</b> - 1</p>"));
	}

	@Test
	public void theMenuPagesListTheLatestResultsClubsCategoriesAndFigures() throws Exception {
		TestWebServer.Answer latest = TestWebServer.get(HOST, WebCup.results("latest"));
		assertEquals(latest.body, 200, latest.status);
		assertEquals(latest.body, 3, count(latest.body, "/result/live/"));

		TestWebServer.Answer clubs = TestWebServer.get(HOST, WebCup.results("clubs"));
		assertEquals(clubs.body, 200, clubs.status);
		assertTrue(clubs.body, clubs.body.contains(">Club 4</a>"));
		TestWebServer.Answer club = TestWebServer.get(HOST, WebCup.results("club/" + match("/result/club/(\\d+)", clubs.body)));
		assertEquals(club.body, 200, club.status);
		assertTrue(club.body, club.body.contains("/result/team/"));

		TestWebServer.Answer categories = TestWebServer.get(HOST, WebCup.results("categories"));
		assertTrue(categories.body, categories.body.contains("<tr><td>Boys 12</td><td>4</td></tr>"));

		TestWebServer.Answer figures = TestWebServer.get(HOST, WebCup.results("statistics"));
		assertTrue(figures.body, figures.body.contains("<tr><td>Matches played</td><td>3 / 6</td></tr>"));
		assertTrue(figures.body, figures.body.contains("<tr><td>Goals</td><td>9</td></tr>"));
		assertFalse(figures.body, figures.body.contains("$"));
	}

	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
