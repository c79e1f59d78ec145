/*
 * Checks that an admin app holding check-in codes for two editions can read a referee only through
 * the edition the referee was registered in. scan() stores a QR code with the RefereeCheckin right
 * and scans it with the app token, and referee() builds the check-in path for an edition under
 * WebCup's cup. Both codes are scanned before either read, so the 403 for the other edition cannot
 * come from a missing scan.
 */
package modules.web.core.rest.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.server.TestServer;

import java.sql.Connection;

import modules.common.impl.QrCodeImpl;
import modules.web.core.TestWebServer;
import modules.web.core.WebCup;

import org.junit.Test;

/**
 * The referee check-in of the admin app (/rest/app/admin/cups/<edition>/refereeCheckin), reached
 * with a scanned QR code that gives its edition the RefereeCheckin right.
 */
public class AppAdminRefereeCheckInResourceTest {

	/**
	 * Passed as a "Name: value" header on every request, so all scans and reads belong to the same
	 * app.
	 */
	private static final String TOKEN = "X-CupManager-AppToken: referee-checkin-app";

	@Test
	public void aRefereeIsReadOnlyInTheCheckInOfItsOwnEdition() throws Exception {
		WebCup.build();
		// The returned id is the one the check-in path takes; the phone number is what the body is
		// checked for.
		String id = WebCup.registerReferee("Check-in referees", false, "carl@referees.test", "Carl", "Checkin", "0703333333");

		// the app holds the check-in codes of WebCup's edition and of the other cup's edition
		scan("REFCHECKIN1", WebCup.edition.getId());
		scan("REFCHECKIN2", TestWebServer.edition);
		TestWebServer.Answer own = TestWebServer.request("GET", TestWebServer.REG_HOST, referee(WebCup.edition.getId(), id), null, null, null, TOKEN);
		assertEquals(own.body, 200, own.status);
		assertTrue(own.body, own.body.contains("0703333333"));
		TestWebServer.Answer other = TestWebServer.request("GET", TestWebServer.REG_HOST, referee(TestWebServer.edition, id), null, null, null, TOKEN);
		assertEquals(other.body, 403, other.status);
	}

	/**
	 * The cup prefix is WebCup's cup even when the edition belongs to the other cup.
	 */
	private static String referee(int edition, String id) {
		return "/" + WebCup.cup.getId() + ",rest/app/admin/cups/" + edition + "/refereeCheckin/referee/" + id;
	}

	/**
	 * Stores the code with the RefereeCheckin right, then scans it; the scan is asserted to return
	 * 200 so that a failing scan stops the test here.
	 */
	private static void scan(String code, int edition) throws Exception {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			int qr = TestWebServer.create(c, "public.qrcodesCreate(0, ?, ?, ?)", QrCodeImpl.class, code, edition);
			TestWebServer.execute(c, "UPDATE public.qrCodes SET rights = 'RefereeCheckin' WHERE id = ?", qr);
		}
		TestWebServer.Answer scanned = TestWebServer.request("POST", TestWebServer.REG_HOST, "/" + WebCup.cup.getId() + ",rest/app/admin/qr/scan", "application/json",
				"{\"qr\":\"" + code + "\"}", null, TOKEN);
		assertEquals(scanned.body, 200, scanned.status);
	}
}
