package modules.web.core.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.stripe.net.Webhook;

import common.ProgressAdapter;
import common.Util;
import common.server.TestServer;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.common.impl.messages.MessageImpl;
import modules.cup.iface.CupAdmin;
import modules.cup.impl.OrganizerImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.web.app.impl.AppUserImpl;
import modules.web.app.impl.MatchCommentImpl;
import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import renterio.settings.dialog.models.CupAdminModel;
import renterio.settings.dialog.models.SuperModel;

/**
 * One request for each group of REST resources, over HTTP to the web server WebMain starts.
 */
public class RestGroupsTest {

	private static final String REG = TestWebServer.REG_HOST;
	private static final String JSON = "application/json";
	private static final String FORM = "application/x-www-form-urlencoded";

	@BeforeClass
	public static void start() throws Exception {
		TestWebServer.start();
	}

	@Test
	public void regListsTheColors() throws Exception {
		TestWebServer.Answer a = TestWebServer.get(REG, "/rest/reg/colors");
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("\"name\":\"Web red\",\"color\":\"#ff0000\""));
	}

	@Test
	public void authLogsInWithTheRightPasswordOnly() throws Exception {
		String login = "/" + TestWebServer.cup + ",rest/auth/login";
		TestWebServer.Answer wrong = TestWebServer.request("POST", REG, login, JSON, "{\"email\":\"" + TestWebServer.EMAIL + "\",\"password\":\"wrong\"}", null);
		assertEquals(401, wrong.status);
		TestWebServer.Answer right = TestWebServer.request("POST", REG, login, JSON, "{\"email\":\"" + TestWebServer.EMAIL + "\",\"password\":\"" + TestWebServer.PASSWORD + "\"}", null);
		assertEquals(200, right.status);
		assertTrue(right.head, right.header("Set-Cookie").startsWith("CupManSessionId="));
	}

	@Test
	public void websiteAdminEditsTheSiteOfItsHost() throws Exception {
		String site = TestWebServer.WEBSITE_HOST;
		String cookie = TestWebServer.login(site);
		TestWebServer.Answer put = TestWebServer.request("PUT", site, "/admin,rest/website/settings/facebook/location", "text/plain", "Sidebar", cookie);
		assertEquals(204, put.status);
		assertEquals("\"facebook\"=>\"Sidebar\"", TestWebServer.value("SELECT boxLocations::text FROM web.webSites WHERE id = ?", TestWebServer.website));
		TestWebServer.Answer menu = TestWebServer.request("GET", site, "/admin,rest/website/menu", null, null, cookie);
		assertEquals(200, menu.status);
		assertTrue(menu.body, menu.body.contains("\"title\":\"Start\""));
		assertEquals(403, TestWebServer.get(site, "/admin,rest/website/menu").status);
	}

	@Test
	public void readApiDescribesTheTournament() throws Exception {
		TestWebServer.Answer a = TestWebServer.get(REG, "/" + TestWebServer.cup + "," + TestWebServer.edition + ",rest/ntb/matches");
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("<tournament_name>Web Cup 2026</tournament_name>"));
	}

	@Test
	public void editionMatchesOfADayWithoutPlayGetNoMatches() throws Exception {
		WebCup.build();
		String auth = Util.md5("CupManager-Auth-Cup:" + WebCup.cup.getId());
		TestWebServer.Answer a = TestWebServer.get(REG, "/rest/cups/" + WebCup.cup.getId() + "/editions/" + WebCup.edition.getId() + "/matches?days=2000-01-01&auth=" + auth);
		assertEquals(a.body, 200, a.status);
		assertEquals("[]", a.body.trim());
	}

	@Test
	public void paymentsAnswerUnpaid() throws Exception {
		int invoice, organizer;
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			int form = TestWebServer.create(c, "regman.formsCreate(0, ?)", StandardFormImpl.class);
			int post = TestWebServer.create(c, "regman.postsCreate(0, ?, ?)", PostImpl.class, form);
			invoice = TestWebServer.create(c, "regman.invoicesCreate(0, ?, ?, ?, ?, ?, ?, ?, 0::smallint)", InvoiceImpl.class, TestWebServer.currency, TestWebServer.language,
					post, TestWebServer.cup, TestWebServer.edition, TestWebServer.subCup);
			TestWebServer.execute(c, "UPDATE regman.invoices SET vat = '{\"amounts\":{\"25\":500.0}}', toPay = 500, invoiceNr = 1001 WHERE id = ?", invoice);
			organizer = TestWebServer.create(c, "cm.organizersCreate(0, ?, 'Web Club', '555', '', ?)", OrganizerImpl.class, TestWebServer.nation);
			TestWebServer.create(c, "regman.organizerStripeSettingsCreate(0, ?, ?, 'test', 'ethos', ?, 'club@web.test', 'acct_web')", OrganizerStripeSettingsImpl.class, organizer,
					TestWebServer.nation);
		}

		// Payex cannot be reached: the transaction is kept with its request, and the answer is an error
		TestWebServer.Answer payex = TestWebServer.request("POST", REG, "/" + TestWebServer.cup + ",rest/payex/initialize/invoice", JSON, "{\"invoiceId\":" + invoice + "}", null);
		assertEquals(500, payex.status);
		assertEquals("50000", TestWebServer.value("SELECT price::text FROM web.payexTransactions WHERE orderId = ?", "" + invoice));
		assertNull(TestWebServer.value("SELECT initResponseTime FROM web.payexTransactions WHERE orderId = ?", "" + invoice));

		// a transfer event without Stripe's signature is refused, and nothing is recorded
		String transfer = "{\"id\":\"evt_web_tr\",\"object\":\"event\",\"account\":\"acct_web\",\"type\":\"transfer.created\",\"livemode\":false,\"data\":{\"object\":"
				+ "{\"id\":\"tr_web\",\"object\":\"transfer\",\"amount\":1000,\"date\":1784000000,\"currency\":\"sek\"}}}";
		assertEquals(403, TestWebServer.request("POST", REG, "/rest/stripe/webhooks/transfers", JSON, transfer, null).status);
		assertNull(TestWebServer.value("SELECT id FROM regman.stripeTransfers WHERE stripeId = 'tr_web'"));

		// a payout Stripe reports for the organizer's account, signed with the endpoint's secret, is recorded as its transfer
		String event = "{\"id\":\"evt_web\",\"object\":\"event\",\"account\":\"acct_web\",\"type\":\"payout.paid\",\"livemode\":false,\"data\":{\"object\":"
				+ "{\"id\":\"po_web\",\"object\":\"payout\",\"amount\":1000,\"arrival_date\":1784000000,\"automatic\":false,\"currency\":\"sek\",\"status\":\"paid\"}}}";
		long t = System.currentTimeMillis() / 1000;
		String signature = "Stripe-Signature: t=" + t + ",v1=" + Webhook.Util.computeHmacSHA256("whsec_web", t + "." + event);
		assertEquals(204, TestWebServer.request("POST", REG, "/rest/stripe/webhooks/payouts", JSON, event, null, signature).status);
		assertEquals(organizer, TestWebServer.value("SELECT organizerId FROM regman.stripeTransfers WHERE stripeId = 'po_web'"));
	}

	@Test
	public void intercomWebhookTakesOnlySignedNotifications() throws Exception {
		String ping = "{\"type\":\"notification_event\",\"topic\":\"ping\",\"data\":{\"type\":\"notification_event_data\",\"item\":{\"type\":\"ping\",\"message\":\"hi\"}}}";
		assertEquals(403, TestWebServer.request("POST", REG, "/rest/intercom-webhook", JSON, ping, null).status);
		String signature = "X-Hub-Signature: sha1=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_1, "intercom_web").hmacHex(ping);
		assertEquals(204, TestWebServer.request("POST", REG, "/rest/intercom-webhook", JSON, ping, null, signature).status);
	}

	@Test
	public void smsDeliveryReportMarksTheMessageDelivered() throws Exception {
		int message;
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			message = TestWebServer.create(c, "public.messagesCreate(0, ?)", MessageImpl.class);
			TestWebServer.execute(c, "UPDATE public.messages SET externalReference = 'bs-web' WHERE id = ?", message);
		}
		TestWebServer.Answer a = TestWebServer.request("POST", REG, "/rest/beepsend/dlr", JSON, "{\"id\":\"bs-web\",\"dlr\":{\"error\":0,\"status\":\"DELIVRD\"}}", null);
		assertEquals(204, a.status);
		assertEquals("DELIVERED", TestWebServer.value("SELECT state FROM public.messages WHERE id = ?", message));
	}

	@Test
	public void mandrillEventMarksTheMessageDeliveredWhenSigned() throws Exception {
		int message;
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			message = TestWebServer.create(c, "public.messagesCreate(0, ?)", MessageImpl.class);
			TestWebServer.execute(c, "UPDATE public.messages SET externalReference = 'md-web' WHERE id = ?", message);
		}
		String events = "[{\"event\":\"send\",\"msg\":{\"_id\":\"md-web\"}}]";
		String body = "mandrill_events=" + URLEncoder.encode(events, "UTF-8");
		String signature = Base64.getEncoder().encodeToString(new HmacUtils(HmacAlgorithms.HMAC_SHA_1, TestWebServer.MANDRILL_KEY).hmac("https://" + REG + "/rest/mandrill" + "mandrill_events" + events));
		assertEquals(403, TestWebServer.request("POST", REG, "/rest/mandrill", FORM, body, null).status);
		assertEquals(204, TestWebServer.request("POST", REG, "/rest/mandrill", FORM, body, null, "X-Mandrill-Signature: " + signature).status);
		assertEquals("DELIVERED", TestWebServer.value("SELECT state FROM public.messages WHERE id = ?", message));
	}

	@Test
	public void mailgunEventMarksTheMessageDeliveredWhenSigned() throws Exception {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			TestWebServer.execute(c, "UPDATE public.messages SET externalReference = '<mg-web>' WHERE id = ?", TestWebServer.create(c, "public.messagesCreate(0, ?)", MessageImpl.class));
		}
		String body = "event=delivered&Message-Id=mg-web&timestamp=1784000000&token=web-token";
		assertEquals(403, TestWebServer.request("POST", REG, "/rest/mailgun", FORM, body, null).status);
		assertEquals("CREATED", TestWebServer.value("SELECT state FROM public.messages WHERE externalReference = '<mg-web>'"));
		body += "&signature=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_256, TestWebServer.MAILGUN_KEY).hmacHex("1784000000web-token");
		assertEquals(204, TestWebServer.request("POST", REG, "/rest/mailgun", FORM, body, null).status);
		assertEquals("DELIVERED", TestWebServer.value("SELECT state FROM public.messages WHERE externalReference = '<mg-web>'"));
	}

	@Test
	public void inboundMailKeepsItsAttachmentWhenSigned() throws Exception {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			TestWebServer.execute(c, "INSERT INTO cm.rel_cupEmails (localpart, cupId) VALUES ('webcup', ?)", TestWebServer.cup);
		}
		String part = "--mail\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
		String mail = String.format(part, "recipient", "", "webcup@inbound.example") + String.format(part, "attachment-count", "", "1")
				+ String.format(part, "attachment-1", "; filename=\"note.txt\"", "hello");
		String signed = String.format(part, "timestamp", "", "1784000000") + String.format(part, "token", "", "web-token")
				+ String.format(part, "signature", "", new HmacUtils(HmacAlgorithms.HMAC_SHA_256, TestWebServer.MAILGUN_KEY).hmacHex("1784000000web-token"));
		String multipart = "multipart/form-data; boundary=mail";
		assertEquals(403, TestWebServer.request("POST", REG, "/rest/test-webhook", multipart, mail + "--mail--\r\n", null).status);
		assertEquals(204, TestWebServer.request("POST", REG, "/rest/test-webhook", multipart, signed + mail + "--mail--\r\n", null).status);
		assertEquals(1L, TestWebServer.value("SELECT count(*) FROM web.webFiles WHERE cupId = ? AND filename = 'note.txt'", TestWebServer.cup));
	}


	@Test
	public void cupInviteDrawsGroupsWithTheirMatches() throws Exception {
		String payload = "{\"gamesPerTeam\":1,\"participants\":[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"c\"},{\"id\":\"d\"}]}";
		TestWebServer.Answer a = TestWebServer.request("POST", REG, "/rest/cupinvite/autosetup", JSON, payload, null);
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("{\"size\":2,\"slots\":[{\"participant\":\"a\"},{\"participant\":\"b\"}],\"matches\":[{\"home\":\"a\",\"away\":\"b\"}]}"));
	}

	@Test
	public void aNewCupAdminsOnboardingLinkUnsubscribesThemOnTheWebServer() throws Exception {
		// a cup admin added in the client's user settings; the task server hands Intercom the
		// onboarding mails' unsubscribe link, coded with the master password of its settings
		WebCup.build();
		SuperModel supermodel = new SuperModel(WebCup.edition, WebCup.subCup);
		CupAdminModel users = supermodel.usersModel();
		supermodel.buildModel(users);
		CupAdminModel.CupAdminTemplate admin = users.create();
		admin.name = "Olle Onboard";
		admin.email = "olle@onboard.test";
		admin.roles.add(CupAdmin.CupAdminRole.Admin);
		supermodel.manifest(new ProgressAdapter());
		String body = (String) TestWebServer.value("SELECT body FROM externalIntercomQueue WHERE body LIKE '%olle@onboard.test%' ORDER BY id DESC LIMIT 1");
		Matcher code = Pattern.compile("onboarding_unsubscribe\\?email\\\\u003dolle%40onboard\\.test\\\\u0026code\\\\u003d(-?\\d+)").matcher(body);
		assertTrue(body, code.find());

		String unsubscribe = "/rest/onboardingUnsubscribe/unsubscribe/olle@onboard.test?code=";
		assertEquals(400, TestWebServer.request("POST", REG, unsubscribe + (Integer.parseInt(code.group(1)) + 1), null, null, null).status);
		assertEquals(204, TestWebServer.request("POST", REG, unsubscribe + code.group(1), null, null, null).status);
		assertEquals("true", TestWebServer.value("SELECT value FROM public.settings WHERE entityId = ? AND name = 'OnboardingUnsubscribed'", admin.admin.getUser().getId()));
	}

	@Test
	public void aCustomerSetupWithAnUnknownLanguageAnswersAnError() throws Exception {
		String payload = "{\"name\":\"Kundcupen\",\"defaultLanguageCode\":\"xx\",\"nationId\":" + TestWebServer.nation + ",\"sportAlphaName\":\"webfootball\",\"days\":1,\"startDate\":1784000000000}";
		assertEquals(500, TestWebServer.request("POST", REG, "/rest/customers/setup", JSON, payload, null).status);
		assertNull(TestWebServer.value("SELECT id FROM cm.cups WHERE name = 'Kundcupen'"));
	}

	@Test
	public void appRegistersTheInstall() throws Exception {
		String payload = "{\"uuid\":\"web-install\",\"deviceUuid\":\"d1\",\"deviceModel\":\"Pixel\",\"devicePlatform\":\"android\",\"deviceOSVersion\":\"14\"}";
		TestWebServer.Answer a = TestWebServer.request("POST", REG, "/" + TestWebServer.cup + "," + TestWebServer.edition + ",rest/app/auth/install?X-CupManager-AppToken=web-install",
				JSON, payload, null);
		assertEquals(204, a.status);
		assertEquals("Pixel", TestWebServer.value("SELECT deviceModel FROM web.appInstalls WHERE uuid = 'web-install'"));
	}

	@Test
	public void tournamentAppGivesTheTournamentWithItsLinks() throws Exception {
		String base = "/rest/tournamentapp/" + TestWebServer.cup + "/" + TestWebServer.tournament;
		TestWebServer.Answer a = TestWebServer.get(REG, base);
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("\"name\":\"Web Cup 2026 Football\""));
		assertTrue(a.body, a.body.contains("\"categoriesUrl\":\"" + base + "/categories\""));
	}

	@Test
	public void aMatchFeedWithACommentOfAOneLetterUserGetsTheInitial() throws Exception {
		WebCup.build();
		int match = WebCup.matches.get(0).getId();
		MatchCommentImpl.construct(AppUserImpl.constructFromUsername("K"), "Go!", 0, match);
		TestWebServer.Answer a = TestWebServer.get(REG, "/rest/tournamentapp/" + WebCup.cup.getId() + "/" + TournamentImpl.get(WebCup.edition, WebCup.subCup).getId()
				+ "/matches/" + match + "/feed?include=events");
		assertEquals(a.body, 200, a.status);
		assertTrue(a.body, a.body.contains("api/?name\\u003dK\""));
	}
}
