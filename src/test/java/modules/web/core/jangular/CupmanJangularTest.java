/*
 * Tests /j/ pages on the registration host over HTTP. The first test logs the client in, creates a
 * category, a form and a choice question in TestWebServer's cup, then reads the public
 * registration page. The second test checks that an old /j/reg link redirects to /j/public/reg
 * with its encoded query intact. The third builds WebCup and follows the venues link of a page's
 * menu. Each test starts the server itself, and the question the first test adds is removed in its
 * finally block, because the other tests share the same database.
 */
package modules.web.core.jangular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.util.CupBuilder;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.impl.RegistrationQuestionImpl;
import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * A /j/ page as WebButler hands it to the router: template, controller and data from the database,
 * and the venues page that the pages' menu links to.
 */
public class CupmanJangularTest {

	@Test
	public void theRegistrationPageOffersTheCategoriesAndChoicesOfTheCupsFormInThePagesLanguage() throws Exception {
		// The client connection and login are needed because the entities below are created
		// directly through the client, not through the web pages.
		TestWebServer.start();
		TestServer.connect();
		Client.login(TestWebServer.EMAIL, TestWebServer.PASSWORD);
		// The cup id set in the context selects the cup that the category, form and question are
		// created in.
		Context.getContext().setCupId(TestWebServer.cup);
		Edition edition = EntityFactory.get(TestWebServer.edition, EditionImpl.class);
		SubCup sc = EntityFactory.get(TestWebServer.subCup, SubCupImpl.class);
		new EntityAddressWrapper(edition.getCup()).setNation(EntityFactory.get(TestWebServer.nation, NationImpl.class));
		// The page is expected to show this name as a category option.
		CategoryImpl.create(edition.getCup(), edition, sc).setName("Boys 12");
		CupBuilder.createForm(edition, sc);
		RegistrationQuestion q = RegistrationQuestionImpl.construct(edition, sc, RegistrationQuestion.RegistrationQuestionType.choice);
		RegistrationQuestion.RegistrationQuestionOption bus = RegistrationQuestion.RegistrationQuestionOption.make();
		// the Swedish name stored first
		bus.name = new LinkedHashMap<>();
		// The LinkedHashMap keeps insertion order, so the first name is the Swedish one; seeing
		// "Bus" on the page shows that the name is chosen by the page's language rather than by
		// taking the first entry.
		bus.name.put(LanguageImpl.svenska().getId(), "Buss");
		bus.name.put(LanguageImpl.english().getId(), "Bus");
		q.addOption(bus);

		try {
			TestWebServer.Answer a = TestWebServer.get(TestWebServer.REG_HOST, "/" + TestWebServer.cup + "/j/public/reg");
			assertEquals(a.body, 200, a.status);
			// The space before </option> is part of the expected markup.
			assertTrue(a.body, a.body.contains(">Boys 12 </option>"));
			assertTrue(a.body, a.body.contains(">Bus</option>"));
			// a text with no translation yet reads as the template's default
			assertTrue(a.body, a.body.contains("<h1>Registration Web Cup</h1>"));
		} finally {
			// the other tests register on forms of their own without answering it
			q.remove();
		}
	}

	@Test
	public void anOldRegistrationLinkWithAnAmpersandKeepsItInTheRedirect() throws Exception {
		TestWebServer.start();
		// "%26" is an encoded ampersand inside the club value; a decoded "&" in the redirect would
		// split the value into a second parameter.
		TestWebServer.Answer a = TestWebServer.get(TestWebServer.REG_HOST, "/" + TestWebServer.cup + "/j/reg?club=Smith+%26+Sons");
		assertEquals(a.body, 302, a.status);
		assertTrue(a.head, a.header("Location").endsWith("/j/public/reg?club=Smith+%26+Sons"));
	}

	@Test
	public void theMenusVenuesLinkListsTheArenasOfTheEditionThePageShows() throws Exception {
		// build returns at once when the cup already exists, so whichever test calls it first pays
		// for the setup.
		WebCup.build();
		String path = "/" + WebCup.cup.getId() + "/j/public/choosesport";
		TestWebServer.Answer page = TestWebServer.get(TestWebServer.REG_HOST, path);
		assertEquals(page.body, 200, page.status);
		// DOTALL lets ".*?" cross line breaks, and being lazy it stops at the first link after the
		// menu div whose href ends in "venues".
		Matcher link = Pattern.compile("<div class=\"menu\">.*?<a href=\"([^\"]*venues)\"", Pattern.DOTALL).matcher(page.body);
		assertTrue(page.body, link.find());
		// followed as a browser follows it from the page
		URI venues = URI.create("http://" + TestWebServer.REG_HOST + path).resolve(link.group(1));
		// The href is resolved as a browser would: for example, "venues" against
		// ".../j/public/choosesport" gives ".../j/public/venues"; the raw path keeps any
		// percent-encoding.
		TestWebServer.Answer a = TestWebServer.get(venues.getHost(), venues.getRawPath());
		assertEquals(a.body, 200, a.status);
		// "Pitch 1" is the arena WebCup adds to its edition.
		assertTrue(a.body, a.body.contains("<li>Pitch 1</li>"));
	}
}
