/*
 * Drives the pages behind links that mails, registration pages and the desktop client hand out,
 * against the web server that TestWebServer runs. Each test either builds a link with the same
 * call the program uses or cuts it out of a mail stored in the database. It then splits the link
 * into host and path and requests it with that Host header. Several tests read the data-service or
 * data-rest attribute from the page and post to or read from that service, then check the effect
 * through a later page load or a database row. Every test except the password one calls
 * WebCup.build() first.
 */
package modules.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import common.mail.ServerMailer;
import common.server.TestServer;

import java.net.URL;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.cup.usercup.UserCupManager;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeReview;
import modules.referee.impl.RefereeImpl;
import modules.referee.impl.RefereeReviewImpl;
import modules.referee.impl.RefereeReviewSettingsImpl;
import modules.regman.EnterPlayersMail;
import modules.regman.ExternalEconomyMail;
import modules.regman.TeamSchedulingMail;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.rest.referees.RefereeResource;
import modules.web.core.util.generator.UrlGenerator;

import org.junit.Test;

/**
 * The pages that the links of the cup's mails open, on the host each link names: the password
 * recovery mail's new password page, the unsubscribe link at the foot of the mails, the link that
 * confirms a registration's new e-mail address, and the links that ask a club contact for players,
 * team scheduling or the economy without a password; and the pages the registration pages and
 * the desktop client link to: the cup's privacy policy, a referee's review, the scrolling
 * results and the registration overview's statistics.
 */
public class MailLinkPagesTest {

	/**
	 * Creates a user with an old password and asks the auth REST endpoint for a recovery mail. It
	 * follows the mailed link and uses the page's one-time code to set a new password, which must
	 * then log in.
	 */
	@Test
	public void theRecoveryMailsLinkSetsANewPassword() throws Exception {
		String email = "pat@maillinks.test";
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			TestServer.createUser(c, email, "old1");
		}
		// The REST prefix is the cup id followed by ",rest/auth/", so with a cup id of 7 the
		// recover path is /7,rest/auth/recover.
		String cup = "/" + TestWebServer.cup + ",rest/auth/";
		TestWebServer.Answer recover = TestWebServer.request("POST", TestWebServer.REG_HOST, cup + "recover", "application/json", "{\"email\":\"" + email + "\"}", null);
		// Recover answers 204 with no content; the answer body is the assertion message, so a
		// wrong status prints what the server said.
		assertEquals(recover.body, 204, recover.status);
		// ORDER BY id DESC picks the newest mail if the address has several; value returns only
		// the first column of the first row.
		String mail = (String) TestWebServer.value("SELECT body FROM public.view_messages WHERE receiverEmail = ? ORDER BY id DESC", email);
		// The character class stops at whitespace, a quote, < or ), so the link is cut out whether
		// it sits in plain text, an HTML attribute or parentheses.
		URL link = new URL(match("(https?://[^\\s\"<)]+/changepassword\\?email=[^\\s\"<)]+)", mail));

		TestWebServer.Answer page = TestWebServer.get(link.getHost(), link.getFile());
		assertTrue(page.body, page.body.contains(email));
		// The page names the URL its form posts to, which can be on another host than the page,
		// hence a second URL split.
		URL service = new URL(match("data-service=\"([^\"]+)\"", page.body));
		String code = match("name=\"code\" value=\"([^\"]+)\"", page.body);
		TestWebServer.Answer saved = TestWebServer.request("POST", service.getHost(), service.getFile(), "application/json",
				"{\"code\":\"" + code + "\",\"newPassword\":\"new22\"}", null);
		assertEquals(saved.body, 200, saved.status);
		TestWebServer.Answer login = TestWebServer.request("POST", TestWebServer.REG_HOST, cup + "login", "application/json", "{\"email\":\"" + email + "\",\"password\":\"new22\"}", null);
		assertEquals(login.body, 200, login.status);
		// the code is spent: the page offers to mail a new link
		page = TestWebServer.get(link.getHost(), link.getFile());
		assertTrue(page.body, page.body.contains("rest/auth/recover"));
	}

	/**
	 * Opens the unsubscribe link the mailer builds for an address and posts undo=false to stop the
	 * mails. It checks that the page now offers undo=true, posts that, and sees the page return to
	 * undo=false.
	 */
	@Test
	public void theUnsubscribeLinkStopsAndRestoresTheCupsMails() throws Exception {
		WebCup.build();
		String email = "sam@maillinks.test";
		URL link = new URL(ServerMailer.getBlacklistUrl(WebCup.cup, WebCup.cup.getDefaultLanguage(), email));
		TestWebServer.Answer page = TestWebServer.get(link.getHost(), link.getFile());
		assertTrue(page.body, page.body.contains("name=\"undo\" value=\"false\""));
		URL service = new URL(match("data-service=\"([^\"]+)\"", page.body));
		// The code is digits only and is posted as a bare JSON number, not a quoted string.
		String code = match("name=\"code\" value=\"(\\d+)\"", page.body);
		TestWebServer.Answer stop = TestWebServer.request("POST", service.getHost(), service.getFile(), "application/json",
				"{\"email\":\"" + email + "\",\"code\":" + code + ",\"undo\":false}", null);
		assertEquals(stop.body, 200, stop.status);
		page = TestWebServer.get(link.getHost(), link.getFile());
		assertTrue(page.body, page.body.contains("name=\"undo\" value=\"true\""));
		// The restoring post's status is not asserted; the next page load proves its effect.
		TestWebServer.request("POST", service.getHost(), service.getFile(), "application/json", "{\"email\":\"" + email + "\",\"code\":" + code + ",\"undo\":true}", null);
		page = TestWebServer.get(link.getHost(), link.getFile());
		assertTrue(page.body, page.body.contains("name=\"undo\" value=\"false\""));
		// a link whose code does not fit the address changes nothing
		page = TestWebServer.get(link.getHost(), link.getFile().replace("code=" + code, "code=1" + code));
		// Prefixing 1 turns a code such as 4711 into 14711; the resulting page must have no
		// data-service attribute, so there is no form to post.
		assertTrue(page.body, !page.body.contains("data-service"));
	}

	/**
	 * Changing the contact address mails a confirmation link to the new address. The first opening
	 * shows that address and the registration's edit link; a second opening no longer shows the
	 * edit link.
	 */
	@Test
	public void theEmailChangeMailsLinkConfirmsTheNewAddress() throws Exception {
		WebCup.build();
		RegClubPostWrapper rcpw = club("Changing Club", "old@maillinks.test");
		rcpw.changeContactEmail("new@maillinks.test");
		// textMailPath selects the confirmation mail among any other mails sent to the same
		// address.
		String mail = (String) TestWebServer.value("SELECT body FROM public.view_messages WHERE receiverEmail = ? AND textMailPath = 'RegistrationEmailChanged'", "new@maillinks.test");
		assertNotNull(mail);
		URL link = new URL(match("(https?://[^\\s\"<)]+/verifyRegistrationEmailChange\\?[^\\s\"<)]+)", mail));
		TestWebServer.Answer page = TestWebServer.get(link.getHost(), link.getFile());
		assertTrue(page.body, page.body.contains("new@maillinks.test"));
		assertTrue(page.body, page.body.contains("/edit/reg/" + rcpw.getPost().getId()));
		// the old address has no more part in the registration, and the link is spent
		assertEquals(0L, TestWebServer.value("SELECT count(*) FROM regman.view_regclubposts WHERE lower(oldContactEmail) = 'old@maillinks.test'"));
		page = TestWebServer.get(link.getHost(), link.getFile());
		assertTrue(page.body, !page.body.contains("/edit/reg/"));
	}

	/**
	 * Two clubs share one contact address. The players, scheduling and economy links are each
	 * opened without a session, must redirect to a registration edit page, and must set a cookie
	 * that the registration REST endpoint accepts.
	 */
	@Test
	public void theLinksForPlayersSchedulingAndEconomyOpenTheContactsRegistration() throws Exception {
		WebCup.build();
		String email = "lee@maillinks.test";
		club("First Club", email);
		RegClubPostWrapper second = club("Second Club", email);
		UserCupManager.me().createUser(email);
		// The first two links are built from the form and the contact's address; only the economy
		// link is built from a single registration, the second club's.
		String[] links = { EnterPlayersMail.url(WebCup.cup.getDefaultLanguage(), WebCup.edition, WebCup.subCup, email, WebCup.form),
				TeamSchedulingMail.url(WebCup.cup.getDefaultLanguage(), WebCup.edition, WebCup.subCup, email, WebCup.form), ExternalEconomyMail.url(second) };
		for (String l : links) {
			URL link = new URL(l);
			TestWebServer.Answer open = TestWebServer.get(link.getHost(), link.getFile());
			assertEquals(open.body, 302, open.status);
			// Group 1 is the numeric registration id in the redirect's Location header, which is
			// then fetched through REST.
			String registration = match("/j/public/edit\\?registrationId=(\\d+)", open.header("Location"));
			// Only name=value is kept from Set-Cookie, dropping attributes such as Path, so it can
			// be sent back in a Cookie header.
			String cookie = open.header("Set-Cookie").split(";")[0];
			TestWebServer.Answer rest = TestWebServer.request("GET", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + ",rest/reg/" + registration, null, null, cookie);
			assertEquals(rest.body, 200, rest.status);
			// The registration must show the second club exactly when the link carries pw= with
			// the second club's post id. For example, a link with pw=42 and a second post id of 42
			// must open Second Club; a link without it must open a registration without that name.
			assertTrue(rest.body, rest.body.contains("\"Second Club\"") == l.contains("pw=" + second.getPost().getId()));
			// a code that does not fit the e-mail opens nothing
			assertEquals(404, TestWebServer.get(link.getHost(), link.getFile().replace("code=", "code=x")).status);
		}
	}

	@Test
	public void thePrivacyPolicyLinkShowsTheCupsPolicy() throws Exception {
		WebCup.build();
		URL link = new URL(WebCup.cup.getCupManagerPrivacyPolicyUrl(WebCup.cup.getDefaultLanguage()));
		TestWebServer.Answer page = TestWebServer.get(link.getHost(), link.getFile());
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("<h1>Privacy policy</h1>"));
		assertTrue(page.body, page.body.contains("Results Cup"));
	}

	/**
	 * Builds a submitted review of one referee by another for the first match, with marks 8.5. It
	 * then builds the results-host link the desktop client uses and checks that the generated key
	 * opens the review.
	 */
	@Test
	public void theRefereeReviewLinkShowsTheReviewToTheHolderOfTheKey() throws Exception {
		WebCup.build();
		Referee referee = RefereeImpl.construct(WebCup.edition, WebCup.subCup);
		referee.setName("Ray Referee");
		Referee coach = RefereeImpl.construct(WebCup.edition, WebCup.subCup);
		RefereeReview review = RefereeReviewImpl.construct(referee, coach, WebCup.matches.get(0), EntityFactory.construct(RefereeReviewSettingsImpl.class, WebCup.edition),
				Referee.RefereePositions.MainJudge);
		review.setSubmitted(true);
		review.setMarks(8.5);
		// the link of the desktop client's referee reviews
		UrlGenerator url = new UrlGenerator(UrlGenerator.HostType.Results);
		url.getIdsGenerator().cup(WebCup.cup.getId()).edition(WebCup.edition.getId());
		url.path("/viewRefereeReview/" + referee.getId() + "/");
		url.addParam("reviewId", review.getId());
		// The key is generated from the referee id alone, so the test computes the same key the
		// client would send.
		url.addParam("refereeKey", RefereeResource.generateKey(referee.getId()));
		URL link = new URL(url.getAbsoluteUrl());
		// With doNotRead=true the review is shown but readDate stays null, as the query after the
		// page load checks.
		TestWebServer.Answer page = TestWebServer.get(link.getHost(), link.getFile() + "&doNotRead=true");
		assertTrue(page.body, page.body.contains("Ray Referee") && page.body.contains("8.5"));
		assertEquals(null, TestWebServer.value("SELECT readDate FROM cm.refereeReviews WHERE id = ?", review.getId()));
		// the referee's own opening marks it read; a wrong key opens nothing
		TestWebServer.get(link.getHost(), link.getFile());
		assertNotNull(TestWebServer.value("SELECT readDate FROM cm.refereeReviews WHERE id = ?", review.getId()));
		// Prefixing 0 to the key gives a key that does not match, and the page answers 404.
		assertEquals(404, TestWebServer.get(link.getHost(), link.getFile().replace("refereeKey=", "refereeKey=0")).status);
	}

	/**
	 * Requests the scrolling results for one category by id in the path. The page must list that
	 * category's teams and the scrollBy script, and nothing of the other category.
	 */
	@Test
	public void theScrollingResultsShowTheChosenCategories() throws Exception {
		WebCup.build();
		// the link of the desktop client's scrolling results dialog, for one of the two categories
		UrlGenerator url = new UrlGenerator();
		url.getIdsGenerator().cup(WebCup.cup.getId());
		url.getIdsGenerator().subCup(WebCup.subCup.getId());
		url.getIdsGenerator().lang(WebCup.cup.getDefaultLanguage());
		// The wrap=clean parameter is chained onto the editionName step of the ids generator.
		url.getIdsGenerator().editionName(WebCup.edition.getId()).param("wrap", "clean");
		url.setHostType(UrlGenerator.HostType.Results);
		url.setPath("/scrolling2/" + WebCup.category.getCategory().getId());
		URL link = new URL(url.getAbsoluteUrl());
		TestWebServer.Answer page = TestWebServer.get(link.getHost(), link.getFile());
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Boys 12") && page.body.contains("Club 1") && page.body.contains("scrollBy"));
		assertTrue(page.body, !page.body.contains("Free 10"));
	}

	/**
	 * Opens the form's statistics page and follows its data-rest attribute to the teams resource.
	 */
	@Test
	public void theRegistrationOverviewShowsTheFormsStatistics() throws Exception {
		WebCup.build();
		URL link = new URL(WebCup.form.getStatisticsUrl(WebCup.cup.getDefaultLanguage()));
		TestWebServer.Answer page = TestWebServer.get(link.getHost(), link.getFile());
		assertEquals(page.body, 200, page.status);
		// the page reads the form's statistics resource
		TestWebServer.Answer teams = TestWebServer.get(link.getHost(), match("data-rest=\"([^\"]+)\"", page.body) + "teams");
		// The teams JSON must contain a Boys 12 entry whose status is approved.
		assertTrue(teams.body, teams.body.contains("{\"category\":\"Boys 12\",\"status\":\"approved\""));
	}

	/** A club registration of WebCup's form, approved as the form does it. */
	private static RegClubPostWrapper club(String name, String email) {
		RegClubPostWrapper rcpw = WebCup.form.createPost();
		rcpw.setName(name);
		rcpw.setContactName("Contact");
		rcpw.setContactEmail(email);
		// manifest runs while the post is PENDING; APPROVED is set only after it returns.
		rcpw.setStatus(Revision.Status.PENDING);
		rcpw.manifest();
		rcpw.setStatus(Revision.Status.APPROVED);
		return rcpw;
	}

	/**
	 * Returns group 1 of the first match. When nothing matches, the assertion fails with the whole
	 * searched text as its message, so the failing page or mail is printed.
	 */
	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
