package modules.web.core.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * A club registers on the registration form of WebCup, as its page posts the form, and edits the
 * registration through the link of its confirmation mail.
 */
public class RegistrationResourceTest {

	@Test
	public void theConfirmationMailLeadsToTheEditPageWhichLogsInAtItsAuthUrl() throws Exception {
		WebCup.build();
		String reg = TestWebServer.REG_HOST;
		// a team in the category of 1000 kr and one in the category with no price
		String registration = "{\"email\":\"kim@ifkweb.test\",\"email2\":\"kim@ifkweb.test\",\"clubName\":\"IFK Web\",\"name\":\"Kim\",\"phone\":\"0701234567\","
				+ "\"street\":\"Storgatan 2\",\"postal\":\"41101\",\"city\":\"Göteborg\",\"nationId\":\"" + TestWebServer.nation + "\",\"shirtColorId\":271,"
				+ "\"teams\":[{\"categoryId\":\"" + WebCup.category.getCategory().getId() + "\"},{\"categoryId\":\"" + WebCup.freeCategory.getId() + "\"}],"
				+ "\"consent\":{\"text\":\"I agree\",\"timestamp\":1}}";
		TestWebServer.Answer a = TestWebServer.request("POST", reg, "/" + WebCup.cup.getId() + ",rest/reg/forms/" + WebCup.form.getId() + "/registrations",
				"application/json", registration, null);
		assertEquals(a.body, 200, a.status);
		String id = match("\"registrationId\":(\\d+)", a.body);

		// the confirmation mail is queued, with the password of the new user
		String mail = (String) TestWebServer.value("SELECT body FROM public.view_messages WHERE receiverEmail = ? AND textMailPath = 'StandardPostRegistration'",
				"kim@ifkweb.test");
		assertTrue(mail, mail.contains("thank you for registering IFK Web to Results Cup 2030"));
		String password = match("the password (\\S+)\\.", mail);

		// the edit link leads to the edit page, whose authUrl logs the club in for its regUrl
		TestWebServer.Answer edit = TestWebServer.get(reg, "/" + WebCup.cup.getId() + "/edit/reg/" + id);
		assertEquals(302, edit.status);
		URL page = new URL(edit.header("Location"));
		edit = TestWebServer.get(page.getHost(), page.getFile());
		assertEquals(edit.body, 200, edit.status);
		URL auth = new URL(match("data-auth=\"([^\"]+)\"", edit.body) + "/login");
		TestWebServer.Answer login = TestWebServer.request("POST", auth.getHost(), auth.getFile(), "application/json",
				"{\"email\":\"kim@ifkweb.test\",\"password\":\"" + password + "\",\"context\":\"club\"}", null);
		assertEquals(login.body, 200, login.status);
		URL registered = new URL(match("data-url=\"([^\"]+)\"", edit.body));
		TestWebServer.Answer club = TestWebServer.request("GET", registered.getHost(), registered.getFile(), null, null, login.header("Set-Cookie").split(";")[0]);
		assertEquals(200, club.status);
		assertTrue(club.body, club.body.contains("\"name\":\"IFK Web\""));
	}

	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
