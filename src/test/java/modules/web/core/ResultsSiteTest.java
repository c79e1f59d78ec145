/*
 * Requests the results-site pages of the shared WebCup edition through TestWebServer and checks
 * their HTML by counting link prefixes and finding exact fragments. WebCup is built once for the
 * class, so every test reads the same group of four teams, whose matches ended 1-1, 2-1 and 3-1.
 * Two tests add data to that shared edition: one adds a scorer, a picture and an SMS subscription,
 * and the other adds and then removes a home goal of the draw. count and match are the only
 * helpers.
 */
package modules.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.GoalImpl;
import modules.cup.wrap.MatchResultWrapper;
import modules.web.website.impl.WebImageImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The results site of WebCup (results.<base>/<cup>,<edition>/...), as its visitors reach it: the
 * pages of web/templates/pages/result/Standard.
 */
public class ResultsSiteTest {

	/**
	 * Every page here is requested on the results host, with WebCup.results(...) supplying the
	 * path.
	 */
	private static final String HOST = WebCup.RESULTS_HOST;

	/**
	 * Runs once for the class, so data a test adds stays in place for the tests that run after it.
	 */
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
		// The 3-1 result appears with the winning score in bold; the team page checks the same
		// fragment.
		assertTrue(start.body, start.body.contains("<b>3</b> - 1"));

		// This is the home team of the 3-1 match. In a group of four it plays three matches, so
		// its page has three links to live pages.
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
		// The latest page lists the three played matches.
		TestWebServer.Answer latest = TestWebServer.get(HOST, WebCup.results("latest"));
		assertEquals(latest.body, 200, latest.status);
		assertEquals(latest.body, 3, count(latest.body, "/result/live/"));

		TestWebServer.Answer clubs = TestWebServer.get(HOST, WebCup.results("clubs"));
		assertEquals(clubs.body, 200, clubs.status);
		assertTrue(clubs.body, clubs.body.contains(">Club 4</a>"));
		// The club followed is the first club id that appears on the clubs page.
		TestWebServer.Answer club = TestWebServer.get(HOST, WebCup.results("club/" + match("/result/club/(\\d+)", clubs.body)));
		assertEquals(club.body, 200, club.status);
		assertTrue(club.body, club.body.contains("/result/team/"));

		TestWebServer.Answer categories = TestWebServer.get(HOST, WebCup.results("categories"));
		assertTrue(categories.body, categories.body.contains("<tr><td>Boys 12</td><td>4</td></tr>"));

		TestWebServer.Answer figures = TestWebServer.get(HOST, WebCup.results("statistics"));
		// A group of four plays 4·3/2 = 6 matches, and three have results; their goals 1+1, 2+1
		// and 3+1 add up to 9.
		assertTrue(figures.body, figures.body.contains("<tr><td>Matches played</td><td>3 / 6</td></tr>"));
		assertTrue(figures.body, figures.body.contains("<tr><td>Goals</td><td>9</td></tr>"));
		assertFalse(figures.body, figures.body.contains("$"));
	}

	/**
	 * Gives a home goal of the 3-1 match a public scorer and tags a picture with that team. It
	 * then checks the map, arena, scorer, pictures, kiosk and SMS pages.
	 */
	@Test
	public void theMapArenaScorerPictureKioskAndSmsPagesShowTheEditionsData() throws Exception {
		// the scorer of the 3-1 win and a picture of that team, as the match report and the
		// picture upload save them
		Team home = EntityFactory.get(WebCup.matches.get(2).getCachedMatch().getHomeId(), TeamImpl.class);
		Player scorer = PlayerImpl.construct(home);
		scorer.setName("Sam Scorer");
		scorer.setIsPublic(true);
		new MatchResultWrapper(WebCup.matches.get(2)).getGoals(Goal.Actor.home).get(0).setScorer(scorer);
		WebImageImpl picture = EntityFactory.construct(WebImageImpl.class, WebCup.cup.getId(), "goal.jpg", "127.0.0.1", System.currentTimeMillis(), TestWebServer.user);
		picture.tag(home);

		// the map lists the place with its arena, whose page of the day lists its six matches
		TestWebServer.Answer map = TestWebServer.get(HOST, WebCup.results("map"));
		assertTrue(map.body, map.body.contains("<b>Sports ground</b>"));
		assertTrue(map.body, map.body.contains("/result/arena/" + WebCup.arena.getId() + "\">Pitch 1</a>"));
		// The arena page path is the arena id followed by a day index; the first edition day's
		// index is used.
		TestWebServer.Answer arena = TestWebServer.get(HOST, WebCup.results("arena/" + WebCup.arena.getId() + "/" + WebCup.edition.getEditionDays().get(0).getIndex()));
		assertEquals(arena.body, 6, count(arena.body, "/result/live/"));

		TestWebServer.Answer scorers = TestWebServer.get(HOST, WebCup.results("playerStatistics"));
		assertTrue(scorers.body, scorers.body.contains("<td>Sam Scorer</td>"));
		assertTrue(scorers.body, scorers.body.contains("<td>3</td><td>0</td></tr>"));
		TestWebServer.Answer pictures = TestWebServer.get(HOST, WebCup.results("team/" + home.getId() + "/pictures"));
		assertTrue(pictures.body, pictures.body.contains("/uploads/" + picture.getBaseName() + "/goal,200-.jpg"));

		// the kiosk page reads the kiosk resource of its edition
		TestWebServer.Answer kiosk = TestWebServer.get(HOST, WebCup.results("kiosk"));
		// The kiosk page gives its REST base in data-rest; appending latest returns JSON in which
		// three matches are finished.
		TestWebServer.Answer latest = TestWebServer.get(HOST, match("data-rest=\"([^\"]+)\"", kiosk.body) + "latest");
		assertEquals(latest.body, 3, count(latest.body, "\"finished\":true"));

		// the SMS page sends a phone a code (test=true) and subscribes it to a team's results with that code
		TestWebServer.Answer sms = TestWebServer.get(HOST, WebCup.results("sms"));
		// The SMS page's option value for the home team is "2 " plus the team id; the same value,
		// with + for the space, is posted as request.
		assertTrue(sms.body, sms.body.contains("<option value=\"2 " + home.getId() + "\">"));
		String phone = "+46701234567";
		URL subscribe = new URL(match("data-subscribe=\"([^\"]+)\"", sms.body));
		// The first post asks for a verification code; its answer is not checked, only the message
		// row it leaves.
		TestWebServer.request("POST", subscribe.getHost(), subscribe.getFile(), "application/x-www-form-urlencoded",
				"method=SMS&request=2+" + home.getId() + "&address=%2B46701234567&test=true", null);
		// The pattern takes the three word characters after the last colon of the newest
		// verification message. Concatenating with "" turns a missing row into the text null,
		// which then fails the match.
		String code = match(": (\\w{3})\\s*$", "" + TestWebServer.value("SELECT body FROM public.messages WHERE textMailPath = 'SMSVerifySubscription' ORDER BY id DESC LIMIT 1"));
		TestWebServer.Answer subscribed = TestWebServer.request("POST", subscribe.getHost(), subscribe.getFile(), "application/x-www-form-urlencoded",
				"method=SMS&request=2+" + home.getId() + "&address=%2B46701234567&code=" + code, null);
		assertTrue(subscribed.body, subscribed.body.contains("\"status\":0"));
		// The stored address is the number with %2B decoded to +.
		assertEquals(phone, TestWebServer.value("SELECT address FROM public.subscriptions WHERE request = ? AND method = 'SMS'", "" + home.getId()));
	}

	/**
	 * A goal row added for the home side raises the draw's home result to 2. Finishing the match
	 * again at 1-1 with false brings it back to 1, so the draw ends as the other tests expect it.
	 */
	@Test
	public void aMatchFinishedAgainWithALowerScoreKeepsTheLowerScore() throws Exception {
		// the 1-1 draw gets a second home goal, as a scoreboard registers each goal, and is then
		// finished again at 1-1
		Match draw = WebCup.matches.get(0);
		EntityFactory.construct(GoalImpl.class, "home", 0, draw).setValue(1);
		assertEquals(2, new MatchResultWrapper(draw).getResult(Goal.Actor.home));
		new MatchResultWrapper(draw).finishMatch(1, 1, false);
		assertEquals(1, new MatchResultWrapper(draw).getResult(Goal.Actor.home));
		assertEquals(1, new MatchResultWrapper(draw).getResult(Goal.Actor.away));
	}

	/**
	 * Splitting with limit -1 keeps trailing empty pieces, so a part at the very end still counts:
	 * "a/x/" split on "/x/" gives two pieces and a count of 1. Pattern.quote makes the part
	 * literal.
	 */
	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Fails with the searched text as the message when nothing matches; otherwise returns group 1.
	 */
	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
