/*
 * Starts the subserver process. It adds console and mail log handlers, silences noisy debug tags,
 * and sets the default time zone. It then installs and initialises a SubServerContext, creates the
 * Server, and opens the Database. Next it reads the listening port from the system password
 * domain, opens the Server on it, and finally starts a LiveTester with a search test and a
 * subserver test.
 */
package common.server;

import common.Password;
import common.PasswordManager;
import common.context.Context;
import common.context.SubServerContext;
import common.livetest.LiveTester;
import common.livetest.SearchTest;
import common.livetest.SubServerLiveTest;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.log.MailLoggaHandler;

import db.Database;

import java.io.IOException;
import java.util.TimeZone;

/**
 * The SubServerMain class is the starting point of the subserver
 * 
 */

public class SubServerMain {

	public static void main(String[] args) throws IOException {
		Logga.get().addHandler(new ConsoleLoggaHandler());
		// Mail anyone on serious issues
		Logga.get().addHandler(new MailLoggaHandler());
		Logga.get().debug_disableTags("Query");
		Logga.get().debug_disableTags("Client");
		Logga.get().debug_disableTags("ConnectionHandler");
		Logga.get().debug_disableTags("Ping");
		Logga.get().debug_disableTags("Watchdog");
		// Set before anything else runs, so later time formatting in this JVM uses this zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));

		Logga.Debug("SubServerMain", "Creating SubServerContext");
		SubServerContext context = new SubServerContext();
		// Installed globally before init so code that calls Context.getContext, such as the task
		// worker threads, finds this context.
		Context.setContext(context);
		context.init();

		Logga.Debug("SubServerMain", "Creating Server");
		Server server = new Server();

		Logga.Debug("SubServerMain", "Opening Database");
		// Open database
		Database.open();

		// Retrieve the port
		Logga.Debug("SubServerMain", "Opening Server");
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.system);
		// The port is stored as text; a non-numeric value makes parseInt throw, and main ends
		// before the server is opened.
		int port = Integer.parseInt(pwd.getData("port"));

		// Open the server
		server.open(port);
		Logga.Debug("SubServerMain", "Initating LiveTester");
		// Started last, so the live tests run against an already open server and database.
		LiveTester tester = new LiveTester("cupman-state.log");
		tester.addTest(new SearchTest());
		tester.addTest(new SubServerLiveTest(context));
		tester.start();
		Logga.Debug("SubServerMain", "Done!");
	}

}
