/*
 * Connects once to the shared test server, then checks password login and the user id seen through
 * the server, and what a client that has not logged in may run.
 */
package common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.client.Client;
import common.task.IpTask;
import common.task.login.LoginResult;
import common.task.login.LoginTask;

import modules.common.impl.UserImpl;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {

	@BeforeClass
	public static void connect() throws Exception {
		TestServer.connect();
	}

	@Test
	public void logsInAUserAndAnswersItsQueries() throws Exception {
		// createUser writes the user straight into the database; the id must match what the server
		// returns for that email.
		int id = TestServer.createUser("anna@server.test", "secret");
		assertFalse(Client.login("anna@server.test", "wrong"));
		assertTrue(Client.login("anna@server.test", "secret"));
		assertEquals(id, UserImpl.getUser("anna@server.test").getId());
	}

	@Test
	public void aSocketThatHasNotLoggedInRunsOnlyMostlyHarmlessTasks() throws Exception {
		// A new Client opened on the server's port but never logged in.
		Client client = new Client();
		assertTrue(client.open("127.0.0.1", TestServer.getPort()));
		try {
			client.runUnhandled(new IpTask(), null);
			fail("IpTask ran on a socket that had not logged in");
		} catch (RuntimeException e) {
			// The refusal arrives as a RuntimeException whose message mentions permission.
			assertTrue(e.getMessage(), e.getMessage().contains("permission"));
		}
		// LoginTask does run before login and answers false for an unknown user.
		LoginResult result = client.runUnhandled(new LoginTask("nobody@server.test", "secret"), null);
		assertFalse(result.getResult());
	}
}
