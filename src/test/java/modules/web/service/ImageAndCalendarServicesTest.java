/*
 * Requests WebCup's services under /<cupId>,<editionId>,service/ from the test web server and
 * checks the answers. It looks at the calendar's content type and event count, the width of the
 * PNG images, and the refusal of an oversized image. Each test builds WebCup first.
 */
package modules.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * The services a results page links to (/service/<Name>) on WebCup: a team's calendar of its
 * matches, and the generated images of numbers and club shirts.
 */
public class ImageAndCalendarServicesTest {

	@Test
	public void aTeamsCalendarHasItsMatchesAndTheImagesArePng() throws Exception {
		WebCup.build();
		String service = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",service/";
		int team = WebCup.matches.get(0).getCachedMatch().getHomeId();
		TestWebServer.Answer calendar = TestWebServer.get(TestWebServer.REG_HOST, service + "GetTeamCalendarService?teamId=" + team);
		assertTrue(calendar.head, calendar.header("Content-Type").startsWith("text/calendar"));
		// Splitting with limit -1 keeps trailing empty strings, so the number of pieces minus one
		// is the number of BEGIN:VEVENT occurrences, even when one of them ends the body.
		assertEquals(calendar.body, 3, calendar.body.split("BEGIN:VEVENT", -1).length - 1);

		for (String image : new String[] { "CirclesImageService?nr=7&size=40&fontSize=12&color=red", "ClubImageService?type=shirt&nr=7&w=40&h=40" }) {
			TestWebServer.Answer a = TestWebServer.get(TestWebServer.REG_HOST, service + image);
			assertEquals(image, "image/png", a.header("Content-Type").split(";")[0]);
			BufferedImage png = ImageIO.read(new ByteArrayInputStream(a.bytes));
			// Both requests ask for 40 pixels across (size=40 and w=40), so the decoded image must
			// be 40 wide.
			assertEquals(image, 40, png.getWidth());
		}
	}

	@Test
	public void aNumberIsNotDrawnAtAnySize() throws Exception {
		WebCup.build();
		String service = "/" + WebCup.cup.getId() + "," + WebCup.edition.getId() + ",service/";
		for (String image : new String[] { "CirclesImageService?nr=7&size=4000", "ClubImageService?type=shirt&nr=7&w=4000&h=4000" }) {
			TestWebServer.Answer a = TestWebServer.get(TestWebServer.REG_HOST, service + image);
			// Each image request asks for 4000 pixels, and each service is expected to answer with
			// the illegal-size message instead of an image.
			assertTrue(image + a.head, a.body.contains("Illegal image size: 4000"));
		}
	}
}
