/*
 * Tests the server's Stripe handling for organizers. One test checks that creating an organizer
 * records a test Stripe account for it. The other checks that a payout is refused for an organizer
 * other than the one whose cup the economy admin manages. Each test connects, creates and logs in
 * its own user, and reads its results through a direct database connection or from a
 * ServerStripeManager constructed in the test.
 */
package common.stripe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import modules.common.iface.Nation;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.usercup.UserCupManager;
import modules.cup.util.CupBuilder;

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
			// The settings row is found by organizer id; mode "test", owner "ethos" and a managed
			// account id beginning with acct_ are expected.
			PreparedStatement ps = c.prepareStatement("SELECT stripeMode, stripeOwner, managedAccountId FROM regman.organizerStripeSettings WHERE organizerId = ?");
			ps.setInt(1, organizer.getId());
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("test", rs.getString(1));
			assertEquals("ethos", rs.getString(2));
			assertTrue(rs.getString(3), rs.getString(3).startsWith("acct_"));
		}
	}

	@Test
	public void anEconomyAdminPaysOutOnlyForItsCupsOrganizer() throws Exception {
		TestServer.connect();
		TestServer.createUser("economy@server.test", "secret");
		assertTrue(Client.login("economy@server.test", "secret"));
		Nation sweden = NationImpl.getByCode.getEntity("se");
		// The cup's organizer is created inline, so cup.getOrganizer() below returns it, while
		// other is a second organizer not given to this cup.
		Cup cup = new CupBuilder("Stripe Cup", UserCupManager.me().createOrganizer("IFK Cup", "802000-0002", "", sweden, null), LanguageImpl.getByCode.getEntity("en")).build();
		Organizer other = UserCupManager.me().createOrganizer("IFK Other", "802000-0003", "", sweden, null);
		Context.getContext().setCupId(cup.getId());
		// The logged-in user becomes an admin of the context cup with only the economy resource.
		UserCupManager.me().addCupAdmin(cup, UserImpl.getUser("economy@server.test")).setResources(Arrays.asList(Cup.Resources.economy));

		// as the production server runs the client's tasks (not the developer context of the test server)
		ServerStripeManager server = new ServerStripeManager();
		// ensureTestStripeAccount supplies the managed account id, and that account lists zero
		// bank accounts.
		assertEquals(0, server.listBankAccounts(cup.getOrganizer(), cup.getOrganizer().ensureTestStripeAccount().getManagedAccountId()).size());
		try {
			// The account passed has id ba_other, type bank_account and currency sek, with every
			// other field null. The call must throw, not pay, because other is not the organizer
			// of the admin's cup.
			server.payout(other, 100, new StripeAccount("ba_other", "bank_account", null, "sek", null, null, null, null, null, null, null, null, null), "Payout", "Payout", other.ensureTestStripeAccount().getManagedAccountId(), "127.0.0.1");
			fail("paid out from another organizer's account");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not allowed"));
		}
	}
}
