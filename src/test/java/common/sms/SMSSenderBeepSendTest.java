/*
 * Checks the BeepSend SMS sender against the test server. A class-wide setup connects, creates and
 * logs in a user, builds a Swedish cup and makes it the context cup. The send helper builds an SMS
 * from that cup to a phone number, runs the sender on the server side, then reads the message
 * row's state, external reference and status straight from the database. The tests cover a sent
 * message, a refused one, and the country-code rule for Australian numbers.
 */
package common.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import modules.EntityFactory;
import modules.common.iface.messages.SMS;
import modules.common.impl.NationImpl;
import modules.common.impl.messages.SMSImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.util.CupBuilder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The production server's SMS sender (ServerContext.getSMSSender), run in the test server as
 * SendSMSImplTask runs it, through the SMS gateway of the sms entry.
 */
public class SMSSenderBeepSendTest {

	private static Cup cup;

	@BeforeClass
	public static void login() throws Exception {
		TestServer.connect();
		TestServer.createUser("sms@server.test", "secret");
		assertTrue(Client.login("sms@server.test", "secret"));
		cup = new CupBuilder("SMS Cup", null, NationImpl.getSweden().getDefaultLanguage())
				.address("Storgatan 1", "41101", "Göteborg", NationImpl.getSweden()).build();
		// The context cup must be set here, before any test calls send, which builds every SMS
		// from this static cup.
		Context.getContext().setCupId(cup.getId());
	}

	private static String[] send(String phone) throws Exception {
		SMS sms = new SMSBuilder(cup, null, null).buildSMS(MessageActor.make(cup, false), MessageActor.fromPhone("Kim", phone), "Matchen börjar 10:00");
		// Only the id is captured by the server-side lambda, so the sender gets the entity that
		// EntityFactory.get loads by that id on the server.
		final int id = sms.getId();
		TestServer.runOnServer(() -> new SMSSender_BeepSend().send(EntityFactory.get(id, SMSImpl.class)));
		try (Connection c = TestServer.connect(TestServer.DATABASE);
				PreparedStatement ps = c.prepareStatement("SELECT state, externalReference, status FROM public.messages WHERE id = ?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			// The result of next is not checked: if no row is found, the getString calls throw and
			// the test fails there.
			rs.next();
			// Index 0 is state, 1 is externalReference and 2 is status, matching the SELECT order;
			// the tests read the values by these positions.
			return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
		}
	}

	@Test
	public void anSMSIsSentWithTheGatewaysReference() throws Exception {
		String[] sent = send("070-123 45 67");
		assertEquals("SENT", sent[0]);
		// The gateway's reference must be one or more digits; it is also the failure message, so
		// an unexpected value shows in the report.
		assertTrue(sent[1], sent[1].matches("\\d+"));
	}

	@Test
	public void anAustralianNumberWithItsCountryCodeGetsItOnce() {
		// "+61 400 123 456" with nation "au" gives "61400123456": the plus and spaces go, and 61
		// appears once rather than being prefixed a second time.
		assertEquals("61400123456", SMSSender.fixPhoneNumberBeepSendNation("+61 400 123 456", "au"));
	}

	@Test
	public void anSMSTheGatewayRefusesFailsWithItsErrorCode() throws Exception {
		// An empty phone number is the refused case: the row ends in state FAILED with a status
		// beginning with E.
		String[] failed = send("");
		assertEquals("FAILED", failed[0]);
		assertTrue(failed[2], failed[2].startsWith("E"));
	}
}
