/*
 * Tests the registration editing services as used by a club that registers through WebCup's JSON
 * form. The club then logs in with the password from its confirmation mail. register posts the
 * form and returns the registration post id. login reads the mail body and returns the session
 * cookie. match extracts a capture group and fails the test when it is missing. The tests call
 * services with that cookie and check the status in the answers or rows in regman.posts.
 */
package modules.web.service.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * The registration editing services (/service/teams/..., /service/teamleader/...) as a club that
 * registered on WebCup's form uses them, logged in with the password of its confirmation mail.
 */
public class TeamServicesTest {

	@Test
	public void aRegisteredClubAddsATeamAndItsTeamLeader() throws Exception {
		WebCup.build();
		String reg = TestWebServer.REG_HOST;
		String cup = "/" + WebCup.cup.getId();
		String post = register("Bo", "IFK Teams", "bo@ifkteams.test");
		// The login depends on register having run: it reads the password from the mail sent to
		// this address.
		String cookie = login("bo@ifkteams.test");

		// The team is added with teamPostId=0, and the new team's post id is read from the answer.
		TestWebServer.Answer team = TestWebServer.request("GET", reg, cup + ",service/teams/EditTeamService?teamPostId=0&regClubPostId=" + post + "&categoryId="
				+ WebCup.category.getCategory().getId() + "&name=Blue", null, null, cookie);
		assertTrue(team.body, team.body.contains("status=\"0\""));
		String teamPost = match("teamPostId=\"(\\d+)\"", team.body);
		// The consent fields are URL-encoded bracket names (%5B and %5D stand for [ and ]).
		TestWebServer.Answer leader = TestWebServer.request("GET", reg, cup + ",service/teamleader/SaveTeamleaderService?teamPostId=" + teamPost
				+ "&Name=Lee&Email=lee@ifkteams.test&Phone=0709&Role=Leader&leaderConsent%5Btext%5D=I+agree&leaderConsent%5Btimestamp%5D=1", null, null, cookie);
		assertTrue(leader.body, leader.body.contains("status=\"0\""));
		String leaderPost = match("teamTeamleaderId=\"(\\d+)\"", leader.body);

		// the team and its leader belong to the registration
		assertEquals(Integer.valueOf(post), TestWebServer.value("SELECT ancestorId FROM regman.posts WHERE id = ?", Integer.valueOf(leaderPost)));
		// Two posts of the team's form sit under the registration: the team that register created
		// and the team added here.
		assertEquals(Long.valueOf(2), TestWebServer.value("SELECT count(*) FROM regman.posts WHERE parentId = ? AND formId = (SELECT formId FROM regman.posts WHERE id = ?)",
				Integer.valueOf(post), Integer.valueOf(teamPost)));
	}

	@Test
	public void theOverageSecretOfATeamIsKeyedWithTheRegmanSecret() throws Exception {
		// a caller with no session sets a team's August rules with the team's overage secret
		WebCup.build();
		String reg = TestWebServer.REG_HOST;
		String cup = "/" + WebCup.cup.getId();
		String post = register("Al", "IFK Overage", "al@ifkoverage.test");
		// The team is read as the child post of the registration, which register created with one
		// team.
		Object team = TestWebServer.value("SELECT id FROM regman.posts WHERE parentId = ?", Integer.valueOf(post));
		String set = cup + ",service/player/overage/SetAugustRulesService?enabled=true&teamPostId=" + team + "&secret=";

		// the salt alone, which anyone may read, does not make the secret
		TestWebServer.Answer unkeyed = TestWebServer.get(reg, set + Util.md5("example_salt_" + team));
		assertTrue(unkeyed.body, unkeyed.body.contains("status=\"1\""));
		// The accepted secret is the md5 of the salt, REGMAN_SECRET and the team post id,
		// concatenated in that order.
		TestWebServer.Answer keyed = TestWebServer.get(reg, set + Util.md5("example_salt_" + TestWebServer.REGMAN_SECRET + team));
		assertTrue(keyed.body, keyed.body.contains("status=\"0\""));
	}

	@Test
	public void arrivalInformationWithoutADayIsAnsweredAsABadDay() throws Exception {
		WebCup.build();
		String reg = TestWebServer.REG_HOST;
		String cup = "/" + WebCup.cup.getId();
		String post = register("Cy", "IFK Arrival", "cy@ifkarrival.test");
		String cookie = login("cy@ifkarrival.test");

		TestWebServer.Answer saved = TestWebServer.request("GET", reg, cup + ",service/SaveArrivalInformationService?postId=" + post
				+ "&ArrivalMethod=Bus&ArrivalHour=10&ArrivalMinute=30", null, null, cookie);
		// The request carries method, hour and minute but no day parameter, and the service
		// answers with status 2.
		assertTrue(saved.body, saved.body.contains("status=\"2\""));
	}

	/** Registers a club with one team on WebCup's form; gives the registration's post id. */
	private static String register(String name, String club, String email) throws Exception {
		// The JSON is built by concatenation, so the name, club and email must not contain quotes
		// or backslashes. Both email fields carry the same address, and the one team uses WebCup's
		// category.
		String registration = "{\"email\":\"" + email + "\",\"email2\":\"" + email + "\",\"clubName\":\"" + club + "\",\"name\":\"" + name + "\",\"phone\":\"0701234567\","
				+ "\"street\":\"Storgatan 3\",\"postal\":\"41101\",\"city\":\"Göteborg\",\"nationId\":\"" + TestWebServer.nation + "\",\"shirtColorId\":271,"
				+ "\"teams\":[{\"categoryId\":\"" + WebCup.category.getCategory().getId() + "\"}],\"consent\":{\"text\":\"I agree\",\"timestamp\":1}}";
		return match("\"registrationId\":(\\d+)", TestWebServer.request("POST", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + ",rest/reg/forms/" + WebCup.form.getId()
				+ "/registrations", "application/json", registration, null).body);
	}

	/** Logs the club in with the password of its confirmation mail; gives the session cookie. */
	private static String login(String email) throws Exception {
		// The confirmation mail is found by its receiver address in public.view_messages.
		String mail = (String) TestWebServer.value("SELECT body FROM public.view_messages WHERE receiverEmail = ?", email);
		// The password is the run of non-space characters after "the password " up to the period.
		// Only the cookie's name=value part, before the first semicolon, is kept.
		return TestWebServer.request("POST", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + ",rest/auth/login", "application/json",
				"{\"email\":\"" + email + "\",\"password\":\"" + match("the password (\\S+)\\.", mail) + "\"}", null).header("Set-Cookie").split(";")[0];
	}

	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
