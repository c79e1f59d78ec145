package common.server;

import common.Password;
import common.PasswordManager;
import common.context.Context;
import common.context.SatelliteServerContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;

import db.Database;

import java.io.IOException;

/**
 * The start of a satellite (environment) server: its own database and listen port, and a client
 * link to the main server of the system password entry.
 */
public class SatelliteServerMain {

	public static void main(String[] args) throws IOException {
		Logga.get().addHandler(new ConsoleLoggaHandler());

		SatelliteServerContext context = new SatelliteServerContext();
		Context.setContext(context);
		context.init();

		Server server = new Server();
		Database.open();

		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.listen);
		server.open(Integer.parseInt(pwd.getData("port")));
	}

}
