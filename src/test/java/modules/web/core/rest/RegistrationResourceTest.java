package modules.web.core.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.Util;
import common.context.Context;
import common.session.Session;
import common.session.SessionManager;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionLocationWrapper;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * A club registers on the registration form of WebCup, as its page posts the form, and edits the
 * registration through the link of its confirmation mail, pays it by card, or chooses lodgings
 * for its teams.
 */
public class RegistrationResourceTest {

	@Test
	public void theConfirmationMailLeadsToTheEditPageWhichLogsInAtItsAuthUrl() throws Exception {
		String reg = TestWebServer.REG_HOST;
		String id = register("kim@ifkweb.test", "IFK Web");

		String mail = mail("kim@ifkweb.test");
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

	@Test
	public void theClientsEditLinkOpensTheRegistrationInASessionOfTheBrowsersOwn() throws Exception {
		// "Redigera på webben": the client makes a session with its user and the registration, and hands it over in the link
		String id = register("al@ifkclient.test", "IFK Client");
		Session handed = SessionManager.me().newSession();
		SessionManager.me().setUserId(handed, Context.getContext().getUserId());
		SessionManager.me().setPostId(handed, Integer.parseInt(id));
		TestWebServer.Answer edit = TestWebServer.get(TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + "/edit/reg/" + id + "?setSessionId=" + handed.getId());
		String cookie = edit.header("Set-Cookie").split(";")[0];
		assertFalse(cookie, cookie.endsWith("=" + handed.getId()));
		String registration = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",rest/reg/" + id;
		assertEquals(200, TestWebServer.request("GET", TestWebServer.REG_HOST, registration, null, null, cookie).status);
	}

	@Test
	public void theConfirmationMailShowsTheClubNameAsWritten() throws Exception {
		// "##" starts a comment for the mail's template (Velocity); a name is put in as text
		register("ulf@lag2.test", "Lag ## 2");
		String mail = mail("ulf@lag2.test");
		assertTrue(mail, mail.contains("thank you for registering Lag ## 2 to Results Cup 2030"));
	}

	@Test
	public void aCardPaymentReachesStripeWhichDeclinesItAndNothingIsPaid() throws Exception {
		// the club pays its 1000 kr of registration costs by card, through WebCup's Stripe account
		String id = register("pia@ifkcard.test", "IFK Card");
		String cookie = login("pia@ifkcard.test");
		String pay = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",rest/reg/" + id + "/pay";
		TestWebServer.Answer wrong = TestWebServer.request("POST", TestWebServer.REG_HOST, pay, "application/json",
				"{\"costType\":\"registrationCosts\",\"expectedAmount\":750,\"stripeToken\":\"tok_visa\"}", cookie);
		assertEquals(wrong.body, 409, wrong.status);
		assertTrue(wrong.body, wrong.body.contains("\"amountMismatch\":true,\"expectedAmount\":750.0,\"actualAmount\":1000.0"));
		TestWebServer.Answer declined = TestWebServer.request("POST", TestWebServer.REG_HOST, pay, "application/json",
				"{\"costType\":\"registrationCosts\",\"expectedAmount\":1000,\"stripeToken\":\"tok_visa\"}", cookie);
		assertEquals(declined.body, 400, declined.status);
		assertEquals("{\"error\":\"Your card was declined.\"}", declined.body);
		// the order of the registration keeps Stripe's answer, and no payment is made
		assertEquals("406", TestWebServer.value("SELECT responseCode FROM regman.orders WHERE postId = ?", Integer.parseInt(id)));
		assertEquals(0L, TestWebServer.value("SELECT count(*) FROM regman.payments WHERE postId = ?", Integer.parseInt(id)));
	}

	@Test
	public void aCardPaymentOfAllCostsExpectsTheWholeReceipt() throws Exception {
		// all costs of the registration are its 1000 kr of registration costs
		String id = register("eva@ifkall.test", "IFK All");
		String cookie = login("eva@ifkall.test");
		String pay = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",rest/reg/" + id + "/pay";
		TestWebServer.Answer declined = TestWebServer.request("POST", TestWebServer.REG_HOST, pay, "application/json",
				"{\"costType\":\"allCosts\",\"expectedAmount\":1000,\"stripeToken\":\"tok_visa\"}", cookie);
		assertEquals(declined.body, 400, declined.status);
		assertEquals("{\"error\":\"Your card was declined.\"}", declined.body);
	}

	@Test
	public void aPlayerAddedAsNotPublicLogsNoPublicConsent() throws Exception {
		String id = register("lo@ifkplayer.test", "IFK Player");
		String cookie = login("lo@ifkplayer.test");
		Object team = TestWebServer.value("SELECT min(id) FROM regman.posts WHERE parentId = ?", Integer.parseInt(id));
		String players = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",rest/reg/" + id + "/teams/" + team + "/players";
		TestWebServer.Answer added = TestWebServer.request("POST", TestWebServer.REG_HOST, players, "application/json",
				"{\"name\":\"Lo Player\",\"birthDate\":\"20180101\",\"isPublic\":false,\"consent\":{\"text\":\"I agree\",\"timestamp\":1},"
				+ "\"publicConsent\":{\"text\":\"Show me\",\"timestamp\":1}}", cookie);
		assertTrue(added.body, added.status < 300);
		assertEquals(0L, TestWebServer.value("SELECT count(*) FROM public.consents WHERE rootPostId = ? AND type = 'PlayerPublicConsent'", Integer.parseInt(id)));
	}

	@Test
	public void whilePlayerRegistrationIsStoppedOnlyTheKeyedOverrideCodeAddsAPlayer() throws Exception {
		String id = register("mo@ifkstop.test", "IFK Stop");
		String cookie = login("mo@ifkstop.test");
		Integer team = (Integer) TestWebServer.value("SELECT min(id) FROM regman.posts WHERE parentId = ?", Integer.parseInt(id));
		String players = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",rest/reg/" + id + "/teams/" + team + "/players?override=";
		String player = "{\"name\":\"Mo Player\",\"birthDate\":\"20180101\",\"consent\":{\"text\":\"I agree\",\"timestamp\":1}}";
		String rest = team + "_" + TeamSubPostWrapper.NumericPublicAccessCode.fromId(team);
		WebCup.edition.tagEditionStatus(WebCup.subCup, Edition.EditionStatusTags.Player_Stop);
		try {
			// the team's id and public access code alone do not make the info desk's code
			TestWebServer.Answer unkeyed = TestWebServer.request("POST", TestWebServer.REG_HOST, players + Util.md5("Secret_" + rest), "application/json", player, cookie);
			assertEquals(unkeyed.body, 403, unkeyed.status);
			TestWebServer.Answer keyed = TestWebServer.request("POST", TestWebServer.REG_HOST, players + Util.md5("Secret_" + TestWebServer.REGMAN_SECRET + rest),
					"application/json", player, cookie);
			assertTrue(keyed.body, keyed.status < 300);
		} finally {
			WebCup.edition.untagEditionStatus(WebCup.subCup, Edition.EditionStatusTags.Player_Stop);
		}
	}

	@Test
	public void aLoweredLodgingLimitRefusesTheNextChoice() throws Exception {
		// a school of the edition for two teams, as "Maximalt antal lag" saves it in the client with the cup open
		Context.getContext().setCupId(WebCup.cup.getId());
		String id = register("bo@ifklodge.test", "IFK Lodge");
		String cookie = login("bo@ifklodge.test");
		LodgingImpl school = EntityFactory.construct(LodgingImpl.class, LodgingTypeImpl.getByName("Skola"), WebCup.cup);
		school.setName("Skolan");
		WebCup.arena.getParent().appendChild(school);
		new EditionLocationWrapper(WebCup.edition).useLocation(school);
		school.setBookMaxTeams(WebCup.edition, 2);
		String teams = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",rest/reg/" + id + "/teams/";
		String chosen = "{\"id\":" + school.getId() + "}";
		Object first = TestWebServer.value("SELECT min(id) FROM regman.posts WHERE parentId = ?", Integer.parseInt(id));
		Object second = TestWebServer.value("SELECT max(id) FROM regman.posts WHERE parentId = ?", Integer.parseInt(id));
		TestWebServer.Answer a = TestWebServer.request("PUT", TestWebServer.REG_HOST, teams + first + "/chosenLodging", "application/json", chosen, cookie);
		assertEquals(a.body, 204, a.status);

		// lowered to one, the limit applies at once: the second team may not choose the school
		school.setBookMaxTeams(WebCup.edition, 1);
		a = TestWebServer.request("PUT", TestWebServer.REG_HOST, teams + second + "/chosenLodging", "application/json", chosen, cookie);
		assertEquals(a.body, 409, a.status);
	}

	/**
	 * Registers a club of WebCup, as its registration page posts the form, with a team in the
	 * category of 1000 kr and one in the category with no price; gives the registration's id.
	 */
	private static String register(String email, String club) throws Exception {
		WebCup.build();
		String registration = "{\"email\":\"" + email + "\",\"email2\":\"" + email + "\",\"clubName\":\"" + club + "\",\"name\":\"Kim\",\"phone\":\"0701234567\","
				+ "\"street\":\"Storgatan 2\",\"postal\":\"41101\",\"city\":\"Göteborg\",\"nationId\":\"" + TestWebServer.nation + "\",\"shirtColorId\":271,"
				+ "\"teams\":[{\"categoryId\":\"" + WebCup.category.getCategory().getId() + "\"},{\"categoryId\":\"" + WebCup.freeCategory.getId() + "\"}],"
				+ "\"consent\":{\"text\":\"I agree\",\"timestamp\":1}}";
		TestWebServer.Answer a = TestWebServer.request("POST", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + ",rest/reg/forms/" + WebCup.form.getId() + "/registrations",
				"application/json", registration, null);
		assertEquals(a.body, 200, a.status);
		return match("\"registrationId\":(\\d+)", a.body);
	}

	/** Logs the club in with the password of its confirmation mail; gives the session cookie. */
	private static String login(String email) throws Exception {
		String login = "{\"email\":\"" + email + "\",\"password\":\"" + match("the password (\\S+)\\.", mail(email)) + "\",\"context\":\"club\"}";
		return TestWebServer.request("POST", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + ",rest/auth/login", "application/json", login, null)
				.header("Set-Cookie").split(";")[0];
	}

	/** The confirmation mail of a registration, queued with the password of the new user. */
	private static String mail(String email) throws Exception {
		return (String) TestWebServer.value("SELECT body FROM public.view_messages WHERE receiverEmail = ? AND textMailPath = 'StandardPostRegistration'", email);
	}

	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
