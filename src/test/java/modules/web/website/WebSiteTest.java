/*
 * Tests WebCup's website host through the test web server. A visitor follows the results link from
 * the start page. An editor logged in with TestWebServer.login posts news and a sponsor, and both
 * then show on the start page. Editor-only services refuse requests that have no session. The
 * tests also cover the logo's size limit, image review hiding a row in web.webFiles, and saving a
 * meta property. match returns a pattern's first group and fails the test when it is absent.
 */
package modules.web.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.web.core.TestWebServer;
import modules.web.core.WebCup;
import modules.web.website.impl.WebImageImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The website of WebCup (resultscup.<websiteDomain>) as its visitors and its editor reach it: the
 * results in its menu, news written with the editing service and sponsors added by the editor.
 */
public class WebSiteTest {

	private static final String HOST = WebCup.WEBSITE_HOST;

	/**
	 * Runs once before any test of the class, so every test finds WebCup built.
	 */
	@BeforeClass
	public static void build() throws Exception {
		WebCup.build();
	}

	@Test
	public void theResultsMenuLeadsToTheResultsInsideTheWebsite() throws Exception {
		TestWebServer.Answer start = TestWebServer.get(HOST, "/");
		assertEquals(start.body, 200, start.status);
		// Captures the link path ending in /result from the start page; Pattern.quote keeps the
		// dots of the host literal.
		String results = match("href=\"http://" + Pattern.quote(HOST) + "(/[^\"]*/result)\"", start.body);

		TestWebServer.Answer page = TestWebServer.get(HOST, results);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("<ul class=\"menu\">"));
		assertTrue(page.body, page.body.contains("<div class=\"results\"><h1>Results Cup 2030</h1>"));
		assertTrue(page.body, page.body.contains("<b>3</b> - 1"));
	}

	@Test
	public void newsAndSponsorsOfTheEditorAreShown() throws Exception {
		String cookie = TestWebServer.login(HOST);
		TestWebServer.Answer news = TestWebServer.request("POST", HOST, "/service/website/AddNewsItemService", "application/x-www-form-urlencoded",
				"title=The+groups+are+drawn&text=Four+teams+play+in+Boys+12.&creationDate=-1&creationOffset=0&isArticle=false", cookie);
		assertEquals(news.body, 200, news.status);
		assertTrue(news.body, news.body.contains("\"status\":0"));
		TestWebServer.Answer sponsor = TestWebServer.request("POST", HOST, "/admin,rest/website/sponsors", "application/json",
				"{\"name\":\"Sports Shop\",\"link\":\"http://shop.example\",\"type\":\"Sponsor\",\"placement\":\"Default\"}", cookie);
		// The REST endpoint reports the created sponsor with HTTP 201, while the older services
		// report a status field in the body.
		assertEquals(sponsor.body, 201, sponsor.status);

		TestWebServer.Answer start = TestWebServer.get(HOST, "/");
		assertTrue(start.body, start.body.contains("<a href=\"http://shop.example\">Sports Shop</a>"));
		// The news item's own page is reached through its headline link on the start page.
		String item = match("<h4><a href=\"http://" + Pattern.quote(HOST) + "(/[^\"]+)\">The groups are drawn</a></h4>", start.body);
		TestWebServer.Answer page = TestWebServer.get(HOST, item);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Four teams play in Boys 12."));
	}

	@Test
	public void onlyTheEditorAddsMenuItems() throws Exception {
		TestWebServer.Answer visitor = TestWebServer.request("POST", HOST, "/service/website/AddMenuItemService", "application/x-www-form-urlencoded", "title=Teams", null);
		assertTrue(visitor.body, visitor.body.contains("You are not 'webEditor'"));
		TestWebServer.Answer editor = TestWebServer.request("POST", HOST, "/service/website/AddMenuItemService", "application/x-www-form-urlencoded", "title=Teams",
				TestWebServer.login(HOST));
		assertTrue(editor.body, editor.body.contains("\"status\":0"));
	}

	@Test
	public void theLogoIsDrawnAtThePagesSizeButNotAtAnySize() throws Exception {
		TestWebServer.Answer logo = TestWebServer.get(HOST, "/service/website.LogoImageService?type=logo&w=980&h=110");
		assertEquals(logo.head, "image/png", logo.header("Content-Type").split(";")[0]);
		TestWebServer.Answer huge = TestWebServer.get(HOST, "/service/website.LogoImageService?type=logo&w=4000&h=4000");
		// A 4000 by 4000 logo is refused with a message naming both dimensions, while 980 by 110
		// is drawn as a PNG.
		assertTrue(huge.head, huge.body.contains("Illegal image size: 4000x4000"));
	}

	@Test
	public void onlyTheEditorReviewsImages() throws Exception {
		// The image row is created directly with EntityFactory rather than by an upload, so its id
		// can go straight into the review requests.
		WebImageImpl image = EntityFactory.construct(WebImageImpl.class, WebCup.cup.getId(), "crowd.jpg", "127.0.0.1", System.currentTimeMillis(), TestWebServer.user);
		TestWebServer.Answer visitor = TestWebServer.request("POST", HOST, "/service/ReviewImageService", "application/x-www-form-urlencoded", "fileId=" + image.getId() + "&approve=false", null);
		assertTrue(visitor.body, visitor.body.contains("You are not 'webEditor'"));
		// hidden = 1 is read as a boolean: the visitor's refused request leaves it false, and the
		// editor's approve=false sets it true.
		assertEquals(false, TestWebServer.value("SELECT hidden = 1 FROM web.webFiles WHERE id = ?", image.getId()));
		TestWebServer.Answer editor = TestWebServer.request("POST", HOST, "/service/ReviewImageService", "application/x-www-form-urlencoded", "fileId=" + image.getId() + "&approve=false",
				TestWebServer.login(HOST));
		assertTrue(editor.body, editor.body.contains("status=\"0\""));
		assertEquals(true, TestWebServer.value("SELECT hidden = 1 FROM web.webFiles WHERE id = ?", image.getId()));
	}

	@Test
	public void aMetaPropertyWithSpacesIsSaved() throws Exception {
		String cookie = TestWebServer.login(HOST);
		TestWebServer.Answer put = TestWebServer.request("PUT", HOST, "/admin,rest/website/metaproperties/description", "text/plain",
				"The best cup, in town", cookie);
		// The PUT answers 204 once the text, which holds spaces and a comma, is saved.
		assertEquals(put.body, 204, put.status);
	}

	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
