package common.task.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.client.Client;
import common.server.TestServer;
import common.task.TaskManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Password recovery, as the login dialog asks the server for it: the mail it builds from its
 * texts carries the new password, and the test server's mailer hands it to the mail server of
 * the &lt;mail&gt; entry (scripts/servers.sh).
 */
public class RecoverPasswordTest {

	@Test
	public void theRecoveryMailCarriesTheNewPassword() throws Exception {
		TestServer.connect();
		TestServer.createUser("forgot@server.test", "forgotten");

		TaskManager.me().runUnhandled(new RecoverPassword("forgot@server.test", RecoverPassword.EMAIL));

		String body;
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT body, status FROM public.view_messages WHERE receiverEmail = ? AND textMailPath = 'RecoveryMail'");
			ps.setString(1, "forgot@server.test");
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			body = rs.getString(1);
			// sent over SMTP: a refused or failed send leaves its error as the status
			assertEquals("", rs.getString(2));
		}
		assertTrue(body, body.contains("forgot@server.test"));
		// the last word of the mail's text is the new password, and it logs the user in
		String password = body.trim().replaceAll("(?s).*\\s", "");
		assertTrue(body, Client.login("forgot@server.test", password));
	}
}
