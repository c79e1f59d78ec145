package common.stripe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.client.Client;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import modules.common.impl.NationImpl;
import modules.cup.iface.Organizer;
import modules.cup.usercup.UserCupManager;

import org.junit.Test;

/**
 * The Stripe account an organizer gets, made by the server's ServerStripeManager (here through
 * the Stripe stand-in).
 */
public class ServerStripeManagerTest {

	@Test
	public void aNewOrganizerGetsItsTestStripeAccount() throws Exception {
		TestServer.connect();
		TestServer.createUser("stripe@server.test", "secret");
		assertTrue(Client.login("stripe@server.test", "secret"));

		// as the organizers dialog creates one
		Organizer organizer = UserCupManager.me().createOrganizer("IFK Stripe", "802000-0001", "", NationImpl.getByCode.getEntity("se"), null);

		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT stripeMode, stripeOwner, managedAccountId FROM regman.organizerStripeSettings WHERE organizerId = ?");
			ps.setInt(1, organizer.getId());
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("test", rs.getString(1));
			assertEquals("ethos", rs.getString(2));
			assertTrue(rs.getString(3), rs.getString(3).startsWith("acct_"));
		}
	}
}
