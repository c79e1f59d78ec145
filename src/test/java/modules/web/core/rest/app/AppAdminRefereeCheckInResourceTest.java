package modules.web.core.rest.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.server.TestServer;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.common.impl.QrCodeImpl;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * The referee check-in of the admin app (/rest/app/admin/cups/<edition>/refereeCheckin), reached
 * with a scanned QR code that gives its edition the RefereeCheckin right.
 */
public class AppAdminRefereeCheckInResourceTest {

	private static final String TOKEN = "X-CupManager-AppToken: referee-checkin-app";

	@Test
	public void aRefereeIsReadOnlyInTheCheckInOfItsOwnEdition() throws Exception {
		WebCup.build();
		LocalRefereeForm form = EntityFactory.construct(LocalRefereeFormImpl.class, WebCup.edition, WebCup.subCup);
		form.setName("Check-in referees");
		form.init();
		form.getFormParts().add(LocalRefereeForm.RefereeFormParts.RefereeContactInfoPart);
		form.setStatus(Revision.Status.APPROVED);
		String email = "carl@referees.test";
		String registration = "{\"email\":\"" + email + "\",\"email2\":\"" + email + "\",\"firstName\":\"Carl\",\"lastName\":\"Checkin\",\"phone\":\"0703333333\","
				+ "\"street\":\"Domargatan 2\",\"postal\":\"41105\",\"city\":\"Göteborg\",\"nationId\":\"" + TestWebServer.nation + "\",\"birthDate\":\"19880101\",\"lodgingAlternativeId\":0,"
				+ "\"consent\":{\"text\":\"I agree\",\"timestamp\":1}}";
		TestWebServer.Answer registered = TestWebServer.request("POST", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + ",rest/reg/forms/" + form.getId()
				+ "/refereeRegistrations", "application/json", registration, null);
		assertEquals(registered.body, 200, registered.status);
		String id = match("\"registrationId\":(\\d+)", registered.body);

		// the app holds the check-in codes of WebCup's edition and of the other cup's edition
		scan("REFCHECKIN1", WebCup.edition.getId());
		scan("REFCHECKIN2", TestWebServer.edition);
		TestWebServer.Answer own = TestWebServer.request("GET", TestWebServer.REG_HOST, referee(WebCup.edition.getId(), id), null, null, null, TOKEN);
		assertEquals(own.body, 200, own.status);
		assertTrue(own.body, own.body.contains("0703333333"));
		TestWebServer.Answer other = TestWebServer.request("GET", TestWebServer.REG_HOST, referee(TestWebServer.edition, id), null, null, null, TOKEN);
		assertEquals(other.body, 403, other.status);
	}

	private static String referee(int edition, String id) {
		return "/" + WebCup.cup.getId() + ",rest/app/admin/cups/" + edition + "/refereeCheckin/referee/" + id;
	}

	private static void scan(String code, int edition) throws Exception {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			int qr = TestWebServer.create(c, "public.qrcodesCreate(0, ?, ?, ?)", QrCodeImpl.class, code, edition);
			TestWebServer.execute(c, "UPDATE public.qrCodes SET rights = 'RefereeCheckin' WHERE id = ?", qr);
		}
		TestWebServer.Answer scanned = TestWebServer.request("POST", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + ",rest/app/admin/qr/scan", "application/json",
				"{\"qr\":\"" + code + "\"}", null, TOKEN);
		assertEquals(scanned.body, 200, scanned.status);
	}

	private static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}
}
