package common.server;

import common.DaemonThreadFactory;
import common.Password;
import common.PasswordManager;
import common.Util;
import common.backupsite.BackupSiteCacheListener;
import common.cache.CacheManager;
import common.context.Context;
import common.context.ServerContext;
import common.events.HappeningManager;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;
import common.log.MailLoggaHandler;
import common.mail.DatabaseMailSender_Mailgun;
import common.solidtango.SolidTangoPoller;
import common.streamify.StreamifyPoller;
import common.telavox.TelavoxPoller;

import db.Database;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import modules.notify.iface.SubscriptionManager;
import modules.web.api.ApiManager;

/**
 * The production start of the task server: ServerContext, the database, the listen port of the
 * listen password entry, and the server's background jobs.
 */
public class ServerMain {

	public static void main(String[] args) throws IOException {
		Logga.get().addHandler(new ConsoleLoggaHandler());
		// Mail anyone on serious issues
		Logga.get().addHandler(new MailLoggaHandler());
		Logga.get().debug_disableTags("Query");
		Logga.get().debug_disableTags("Client");
		Logga.get().debug_disableTags("ConnectionHandler");
		Logga.get().debug_disableTags("Ping");
		Logga.get().debug_disableTags("Watchdog");
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));

		Context.setContext(new ServerContext());
		Server server = new Server();
		Database.open();

		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.listen);
		server.open(Integer.parseInt(pwd.getData("port")));

		startBackgroundJobs();
	}

	private static void startBackgroundJobs() {
		// The cache manager polls the dirty matches; the backup site follows the web servers,
		// matches and divisions.
		CacheManager.me().register(new BackupSiteCacheListener(), CacheManager.CacheListenerPriorities.fallback);
		SubscriptionManager.me();
		HappeningManager.me();
		ApiManager.me();

		AutoCloseRegFormChecker.me(ServerMain.class).start();

		ScheduledExecutorService daily = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("ServerMainDaily"));
		Util.scheduleDaily(daily, logged(new EditionErasureEraser()), 1, 0);
		Util.scheduleDaily(daily, logged(new EditionFinisher()), 2, 0);
		Util.scheduleDaily(daily, logged(new InvoicePreminderMailSender()), 8, 0);

		new DatabaseMailSender_Mailgun().start();
		new TelavoxPoller().start();
		new StreamifyPoller();
		new SolidTangoPoller();
	}

	/**
	 * An exception would end the daily runs of a job, so it is logged instead.
	 */
	private static Runnable logged(final Runnable job) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} catch (Exception e) {
					Logga.Crash(e);
				}
			}
		};
	}

}
