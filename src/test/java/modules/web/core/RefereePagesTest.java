package modules.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * A referee registers on WebCup's referee form, as its page (/j/regreferee) posts it, and follows
 * the confirmation mail: its edit link leads to the referee's own edit page, which asks for the
 * mailed password and then saves the referee's details; the profile of the registration pages
 * lists the registration, and the results site has the page of its matches.
 */
public class RefereePagesTest {

	private static final String EMAIL = "rita@referees.test";

	@Test
	public void theMailedEditLinkLogsTheRefereeInToItsOwnEditPage() throws Exception {
		WebCup.build();
		// the referee form of the edition, as the organizer makes it, confirming by mail
		String id = WebCup.registerReferee("Referees", true, EMAIL, "Rita", "Referee", "0701111111");
		String mail = (String) TestWebServer.value("SELECT body FROM public.view_messages WHERE receiverEmail = ? AND textMailPath = 'RefereePostRegistration'", EMAIL);
		// the wiki text of the mail shows the link shortened, then in full
		URL edit = new URL(match("\\( (https?://\\S+/edit/reg/" + id + ") \\)", mail));
		String password = match("the password (\\S+)\\.", mail);

		// without a login the page asks for one; the mailed password opens it
		TestWebServer.Answer page = TestWebServer.get(edit.getHost(), edit.getFile());
		assertTrue(page.body, page.body.contains("name=\"password\""));
		assertTrue(page.body, !page.body.contains("0701111111"));
		TestWebServer.Answer login = TestWebServer.request("POST", edit.getHost(), edit.getFile(), "application/x-www-form-urlencoded",
				"email=" + EMAIL + "&password=" + password, null);
		assertEquals(login.body, 302, login.status);
		String cookie = login.header("Set-Cookie").split(";")[0];
		page = TestWebServer.request("GET", edit.getHost(), edit.getFile(), null, null, cookie);
		assertTrue(page.body, page.body.contains("name=\"Phone\" value=\"0701111111\""));

		// the page's form saves through its service
		URL service = new URL(match("data-service=\"([^\"]+)\"", page.body));
		TestWebServer.Answer saved = TestWebServer.request("POST", service.getHost(), service.getFile(), "application/x-www-form-urlencoded",
				"localRefereePostId=" + id + "&Phone=0702222222", cookie);
		assertTrue(saved.body, saved.body.contains("<Root status=\"0\">"));
		page = TestWebServer.request("GET", edit.getHost(), edit.getFile(), null, null, cookie);
		assertTrue(page.body, page.body.contains("name=\"Phone\" value=\"0702222222\""));

		TestWebServer.Answer profile = TestWebServer.request("GET", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + "/profile", null, null, cookie);
		assertTrue(profile.body, profile.body.contains("/edit/reg/" + id + "\">Rita Referee</a>"));
		TestWebServer.Answer matches = TestWebServer.get(WebCup.RESULTS_HOST, WebCup.results("refereeMatches/" + id));
		assertTrue(matches.body, matches.body.contains("<h1>Rita Referee</h1>"));
	}

	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
