/*
 * Starts a developer server: sets a developer context, adds console and mail log handlers, opens
 * the database and listens on the port read from the listen password entry.
 */
package common.server;

import common.Password;
import common.PasswordManager;
import common.context.Context;
import common.context.DeveloperServerContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.log.MailLoggaHandler;

import db.Database;

import java.io.IOException;

public class LocalServerMain
{

	public static void main(String[] args)
	{
		Context.setContext(new DeveloperServerContext());
		Logga.get().addHandler(new ConsoleLoggaHandler());
		Logga.get().addHandler(new MailLoggaHandler());
		Server server = new Server();
		Database.open();
		try
		{
			Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.listen);
			int port = Integer.parseInt(pwd.getData("port"));
			// A port that is not numeric throws NumberFormatException, which is not caught here,
			// while an IOException from opening is only printed.
			server.open(port);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

}
