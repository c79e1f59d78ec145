/*
 * Runs a parent and a sub server at fixed addresses on PORT and is skipped unless the JVM runs as
 * root and /usr/sbin/ip exists. start brings up the parent, creates the test user in the parent's
 * database over JDBC, and only then starts the sub; stop takes both down. The tests reach each
 * server through its own Client.
 */
package common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import common.Util;
import common.cache.Taint;
import common.cache.Taints;
import common.client.Client;
import common.task.login.LoginResult;
import common.task.login.LoginTask;

import db.DataSet;
import db.Query;
import db.task.ExecQueryTask;
import db.task.QueryResult;
import db.task.RunQueryTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;

import modules.common.impl.UserImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sub server beside its parent on this machine: scripts/subserver.sh starts each as its own host
 * (a network namespace with its own PostgreSQL cluster). Needs root and iproute2.
 */
public class SubServerTest {

	private static final String PARENT = "10.231.0.1", SUB = "10.231.0.2";
	private static final int PORT = 9001;

	@Taint(Taints.user)
	private static final Query setEmail = new Query(SubServerTest.class, 1, "UPDATE public.users SET email = '%s' WHERE id = %d");

	private static int userId;

	@BeforeClass
	public static void start() throws Exception {
		// assumeTrue skips the whole class instead of failing it when these needs are not met.
		assumeTrue("root".equals(System.getProperty("user.name")) && new File("/usr/sbin/ip").exists());
		script("parent");
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + PARENT + "/cupman", "cupman", "")) {
			// The user exists in the parent before the sub is started, and the first test expects
			// the sub to log it in with the same id.
			userId = TestServer.createUser(c, "sara@sub.test", "secret");
		}
		script("sub");
	}

	@AfterClass
	public static void stop() throws Exception {
		script("down");
	}

	@Test
	public void answersFromItsReplicaAndReplaysItsParentsWrites() throws Exception {
		Client sub = open(SUB);
		LoginResult login = sub.runUnhandled(new LoginTask("sara@sub.test", "secret"), null);
		assertTrue(login.getResult());
		assertEquals(userId, login.getUserId());
		// Reads the user's row on the sub through UserImpl.SQL with the user id as the only
		// parameter.
		QueryResult read = sub.runUnhandled(new RunQueryTask(UserImpl.SQL, Collections.singletonList(Util.toParameter(userId))), null);
		DataSet user = read.getDataSet();
		assertTrue(user.next());
		assertEquals("sara@sub.test", user.getString("email"));

		Client parent = open(PARENT);
		login = parent.runUnhandled(new LoginTask("sara@sub.test", "secret"), null);
		assertTrue(login.getResult());
		// The email change is written through the parent, not the sub.
		parent.runUnhandled(new ExecQueryTask(setEmail, Arrays.asList(Util.toParameter("sara@parent.test"), Util.toParameter(userId))), null);
		long deadline = System.currentTimeMillis() + 10000;
		do {
			// Checks the deadline before each try, so the test fails about 10 seconds after the
			// write if the sub still rejects the new email.
			assertTrue("the sub server did not replay the parent's write", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
			// Logging in on the sub with the new email succeeds only once the sub has the parent's
			// change.
			login = sub.runUnhandled(new LoginTask("sara@parent.test", "secret"), null);
		} while (!login.getResult());
	}

	@Test
	public void theParentGivesItsDumpsOnlyToItsSubServers() throws Exception {
		// Takes a .sql dump from the parent's work folder; at least one is needed to name the URL.
		String[] dumps = new File("/tmp/cupman-subserver/parent/work/dumps").list((dir, name) -> name.endsWith(".sql"));
		assertTrue(dumps.length > 0);
		HttpURLConnection dump = (HttpURLConnection) new URL("http://" + PARENT + ":8092/dumps/" + dumps[0]).openConnection();
		// The request comes from this host, not from a sub server, so the parent must answer 401.
		assertEquals(401, dump.getResponseCode());
	}

	private static Client open(String host) {
		Client client = new Client();
		assertTrue(client.open(host, PORT));
		return client;
	}

	private static void script(String command) throws Exception {
		// Passes the command and this JVM's classpath to the script and shows its output in this
		// process's console.
		Process p = new ProcessBuilder("bash", "scripts/subserver.sh", command, System.getProperty("java.class.path")).inheritIO().start();
		// A non-zero exit fails the test with a message naming the command.
		assertEquals("scripts/subserver.sh " + command, 0, p.waitFor());
	}
}
