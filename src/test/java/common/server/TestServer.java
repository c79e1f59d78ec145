package common.server;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.context.ClientContext;
import common.context.Context;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.Database;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import modules.EntityFactory;
import modules.common.impl.UserImpl;

import outside.BeepSendGateway;
import outside.GoogleGeocoder;
import outside.MailgunApi;
import outside.StripeApi;

import org.eclipse.swt.widgets.Display;

/**
 * The shared test fixture: one task server per test JVM, on a fresh test database.
 *
 * <pre>
 * TestServer.start();          // once per JVM (later calls return at once)
 * int id = TestServer.createUser("anna@test.example", "secret");
 * TestServer.connect();        // this JVM becomes a client (ClientContext) of the server
 * Client.login("anna@test.example", "secret");
 * </pre>
 *
 * start() makes a scratch working folder that links every file of the repo root (the working
 * folder of the tests) but passwords.xml, and writes there a passwords.xml that names the test
 * database (cupman_test, or -Dcupman.test.db) and a free port (or -Dcupman.test.port). In that
 * folder it starts common.server.LocalServerMain as a separate JVM with this JVM's classpath,
 * drops and creates the database, and builds it the project's way: db.construction.CreateDatabase,
 * run in the same folder, sends RebuildDatabaseTask to the server. The server's output is in
 * server.log and the build's in create.log of that folder. The server stops when this JVM exits.
 * Context, Database and TaskManager are process-wide, so connect() is done once per JVM as well.
 * start() also starts the geocoding, Stripe, Mailgun and SMS stand-ins (outside.GoogleGeocoder,
 * outside.StripeApi, outside.MailgunApi, outside.BeepSendGateway) in this JVM, on the ports of their
 * settings, which the server reaches too.
 */
public class TestServer {

	public static final String DATABASE = System.getProperty("cupman.test.db", "cupman_test");
	/**
	 * The master password of the test servers' settings, which no shipped settings file has (see
	 * the README): it keys the onboarding-unsubscribe codes. A new one each run.
	 */
	public static final String MASTER = "master-" + UUID.randomUUID();

	private static int port;
	private static Path folder;
	private static boolean connected;

	public static synchronized int start() throws Exception {
		if (folder != null)
			return port;
		port = Integer.getInteger("cupman.test.port", freePort());
		// addresses saved by the test server or this JVM are geocoded by the stand-in
		GoogleGeocoder.start();
		// and the Stripe accounts of organizers are made by the Stripe stand-in
		StripeApi.start();
		// and mails and SMS are handed to the Mailgun and SMS stand-ins
		MailgunApi.start();
		BeepSendGateway.start();
		Path root = Paths.get("").toAbsolutePath();
		Path dir = Files.createTempDirectory("cupman-testserver");
		List<String> ownFiles = Arrays.asList("passwords.xml", "queryId", "queryId.pending", "dumps", "log.txt", "log.txt.old");
		for (File f : root.toFile().listFiles()) {
			if (!ownFiles.contains(f.getName()))
				Files.createSymbolicLink(dir.resolve(f.getName()), f.toPath());
		}
		// The server logs its writes to the machine's query log (database querylog) by query id,
		// counted in ./queryId: this server's ids start past those of earlier servers.
		Files.write(dir.resolve("queryId"), String.valueOf(System.currentTimeMillis() * 1000).getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("passwords.xml"), ("<passwords>\n"
				+ "\t<database><password><db>" + DATABASE + "</db></password></database>\n"
				+ "\t<listen><password><port>" + port + "</port></password></listen>\n"
				+ "\t<system><password><host>127.0.0.1</host><port>" + port + "</port></password></system>\n"
				+ "\t<master><password password=\"" + MASTER + "\"/></master>\n"
				+ "</passwords>\n").getBytes(StandardCharsets.UTF_8));

		try (Connection c = connect("postgres")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
			c.createStatement().execute("CREATE DATABASE " + DATABASE);
		}

		final Process server = java(dir, "server.log", "common.server.LocalServerMain");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.destroy();
			}
		});
		String listening = "Listening on port " + port;
		long deadline = System.currentTimeMillis() + 60000;
		while (!new String(Files.readAllBytes(dir.resolve("server.log")), StandardCharsets.UTF_8).contains(listening)) {
			if (!server.isAlive() || System.currentTimeMillis() > deadline)
				throw new IllegalStateException("The test server did not start; see " + dir.resolve("server.log"));
			Thread.sleep(200);
		}

		Process create = java(dir, "create.log", "db.construction.CreateDatabase");
		if (!create.waitFor(5, TimeUnit.MINUTES) || create.exitValue() != 0)
			throw new IllegalStateException("CreateDatabase failed; see " + dir.resolve("create.log"));
		folder = dir;
		return port;
	}

	/**
	 * Makes this JVM a client of the test server: a ClientContext opened to it and the
	 * Database opened through it.
	 */
	public static synchronized void connect() throws Exception {
		start();
		if (connected)
			return;
		// As in ClientMain, the display belongs to this thread before the client starts: the
		// client's watchdog reads the display's thread, and would otherwise make the display its own.
		Display.getDefault();
		ClientContext context = new ClientContext();
		Context.setContext(context);
		if (!context.open("127.0.0.1", port))
			throw new IllegalStateException("Could not connect to the test server");
		Database.open();
		connected = true;
	}

	/**
	 * Creates a user in the test database, with the password stored as UserImpl stores it.
	 *
	 * @return the user's id
	 */
	public static int createUser(String email, String password) throws Exception {
		start();
		try (Connection c = connect(DATABASE)) {
			return createUser(c, email, password);
		}
	}

	/** Creates a user, as createUser(email, password) does, in the database of c. */
	public static int createUser(Connection c, String email, String password) throws SQLException {
		PreparedStatement create = c.prepareStatement("SELECT public.usersCreate(0, ?, ?)");
		create.setInt(1, EntityFactory.lookupClassId(UserImpl.class));
		create.setString(2, email);
		ResultSet rs = create.executeQuery();
		rs.next();
		int id = rs.getInt(1);
		PreparedStatement update = c.prepareStatement("UPDATE public.users SET password = ? WHERE id = ?");
		update.setString(1, Util.md5(id + password));
		update.setInt(2, id);
		update.executeUpdate();
		return id;
	}

	public static int getPort() {
		return port;
	}

	/** A piece of work that runOnServer hands to the test server. */
	public interface ServerJob extends Serializable {
		void run() throws Exception;
	}

	/**
	 * Runs the job in the test server's process, as a task of this JVM's login (Client.login
	 * first), and returns when it is done: the way to run a background job of the server, as its
	 * timer would, against the server's own database.
	 */
	public static void runOnServer(ServerJob job) throws Exception {
		TaskManager.me().runUnhandled(new RunJobTask(job));
	}

	private static class RunJobTask extends Task {
		private static final long serialVersionUID = 1L;

		private final ServerJob job;

		RunJobTask(ServerJob job) {
			this.job = job;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			job.run();
			return null;
		}
	}

	/**
	 * A JDBC connection, with the host and user of the database password entry, to the named
	 * database.
	 */
	public static Connection connect(String database) throws SQLException {
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
		return DriverManager.getConnection("jdbc:postgresql://" + pwd.getData("host") + "/" + database,
				pwd.getUsername(), pwd.getPassword());
	}

	private static Process java(Path dir, String log, String main) throws IOException {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
