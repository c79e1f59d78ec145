/*
 * Client-side Context that hands out client implementations of each service and keeps the
 * session's user, cup and language ids in plain fields. One Client connection is created in the
 * constructor and opened by open(). reconnect() and the task manager reuse it, so tasks go over
 * whichever connection is current. Most getters build a new service object on every call. Only the
 * happening manager is created once and reused. The database is wrapped in statistics and a
 * 60-minute cache. The match cache eagerly loads a whole edition on early lookups and clears
 * itself on match and schedule cache keys. _getProgramParts chooses the visible program parts from
 * the cup's modules and the user's resources.
 */
package common.context;

import com.google.common.io.Files;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.ClientCacheManager;
import common.cache.DatabaseCacheWrapper;
import common.cache.Taints;
import common.cache.TaskCacheWrapper;
import common.client.Client;
import common.client.ClientConnector;
import common.events.ClientHappeningManager;
import common.events.HappeningManager;
import common.ftp.ClientFileManager;
import common.ftp.FileManager;
import common.intercom.ClientIntercomManager;
import common.intercom.IntercomManager;
import common.log.ConsoleLoggaHandler;
import common.log.FileLoggaHandler;
import common.log.GUIHandler;
import common.log.Logga;
import common.log.MailLoggaHandler;
import common.mail.Mailer;
import common.mail.StateChangingMailer;
import common.postbox.ClientPostbox;
import common.postbox.Postbox;
import common.privileges.HierarchyGuard;
import common.prosperworks.ClientCopperManager;
import common.prosperworks.CopperManager;
import common.push.ClientPushManager;
import common.push.PushManager;
import common.pusher.ClientPusherManager;
import common.pusher.PusherManager;
import common.search.manager.ClientSearchManager;
import common.search.manager.SearchManager;
import common.session.ClientSessionManager;
import common.session.SessionManager;
import common.sms.ClientSMSSender;
import common.sms.SMSSender;
import common.solidtango.ClientSolidTangoManager;
import common.solidtango.SolidTangoManager;
import common.sportway.ClientSportWayManager;
import common.sportway.SportWayManager;
import common.streamify.ClientStreamifyManager;
import common.streamify.StreamifyManager;
import common.stripe.SafeStripeManager;
import common.stripe.StripeManager;
import common.task.ClientTaskManager;
import common.task.ObjectResult;
import common.task.TaskManager;
import common.transit.ClientTransitManager;
import common.transit.TransitManager;

import db.ClientDatabase;
import db.Database;
import db.DatabaseException;
import db.task.QueryTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.usercup.ClientUserCupManager;
import modules.cup.usercup.UserCupManager;
import modules.cup.usercup.tasks.GetEnvironmentTask;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.ClientSubscriptionManager;
import modules.regman.impl.forms.FormImpl;
import modules.web.api.ApiManager;
import modules.web.api.ClientApiManager;

import org.eclipse.swt.widgets.Display;

import renterio.cup.LotPart;
import renterio.location.LocationPart;
import renterio.lodging.LodgingPart;
import renterio.main.FancyMainProgramPart;
import renterio.main.ProgramPart;
import renterio.regman.form.FormDesignerPart;
import renterio.regman.manager.MailPart;
import renterio.regman.manager.RegistrationsPart;
import renterio.result.ResultProgramPart;
import renterio.schedulenew.bundle.cupmanager.SchedulingPart;
import renterio.schedulenew.bundle.referee.RefereePart;
import renterio.util.GUI;

public class ClientContext extends Context {

	private Client client;
	private int currentCupId;
	private int userId;
	private int languageId;

	/**
	 * Bulk reading is on until setReadInBulk turns it off.
	 */
	private boolean readInBulk = true;
	/**
	 * Created lazily by getHappeningManager, so every caller on this context shares one instance.
	 */
	private ClientHappeningManager hm;

	public ClientContext() {
		client = new Client();

		FormImpl.allowPending(true);
	}

	public static void initLogga(boolean resetLogFile) {

		// Backup current log.txt to log.txt.old (as we open we now have a new
		// one...)
		try {
			// Only with resetLogFile does the previous log move to log.txt.old. Any earlier backup
			// is deleted first so the move has a free target. Errors and exceptions are only
			// printed, so logging is still set up when the backup fails.
			if (resetLogFile && new File("log.txt").exists()) {
				new File("log.txt.old").delete();
				Files.move(new File("log.txt"), new File("log.txt.old"));
			}

		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set up outputs
		Logga.get().addHandler(new FileLoggaHandler("log.txt", true));
		// Every log message goes to the console, mail and GUI handlers as well as the file handler
		// added just before.
		Logga.get().addHandler(new ConsoleLoggaHandler());
		Logga.get().addHandler(new MailLoggaHandler());
		Logga.get().addHandler(new GUIHandler(true));

	}

	public boolean open(String host, int port) {
		return client.open(host, port);
	}

	public void reconnect(Cup.Environment env) {
		// The host comes from the environment, while the port is always 8080 whatever port open()
		// used.
		client.closeKillnReopen(env.doff(), 8080);
	}

	public void setClientConnector(ClientConnector connector) {
		client.setConnector(connector);
	}

	public static ProgramPart[] _getProgramParts(Cup cup) {
		User user = Context.getContext().getUser();
		List<ProgramPart> list = new ArrayList<ProgramPart>();

		// The superinvite module only hides LodgingPart below. Every other part ignores it.
		boolean reducedInterface = cup.has(Cup.Modules.superinvite);

		// Parts appear in the order added. For example, a user holding only the planning resource,
		// in a cup without the simple module and who is not god, gets LocationPart, LotPart and
		// SchedulingPart. Registrations needs regman, checkin or referee, so it is skipped.
		if (cup.hasResource(user, Cup.Resources.regman) || cup.hasResource(user, Cup.Resources.checkin) || cup.hasResource(user, Cup.Resources.referee)) {
			list.add(new RegistrationsPart());
		}

		if (cup.uses(Cup.Modules.inbox) && (cup.hasResource(user, Cup.Resources.regman) || cup.hasResource(user, Cup.Resources.referee))) {
			list.add(new MailPart());
		}

		if ((cup.hasResource(user, Cup.Resources.lodging) || cup.hasResource(user, Cup.Resources.planning)) && !cup.has(Cup.Modules.simple)) {
			list.add(new LocationPart());
		}

		if (!reducedInterface && cup.has(Cup.Modules.lodging) && cup.hasResource(user, Cup.Resources.lodging)) {
			list.add(new LodgingPart());
		}

		if (cup.hasResource(user, Cup.Resources.planning)) {
			list.add(new LotPart());
			list.add(new SchedulingPart());
		}

		if (cup.has(Cup.Modules.referee) && cup.hasResource(user, Cup.Resources.referee)) {
			list.add(new RefereePart());
		}

		if (cup.hasResource(user, Cup.Resources.results)) {
			list.add(new ResultProgramPart());
		}

		if (cup.hasResource(user, Cup.Resources.cupAdmin)) {
			list.add(new FancyMainProgramPart());
		}

		if (HierarchyGuard.isGod(user)) {
			list.add(new FormDesignerPart());
		}
		return list.toArray(new ProgramPart[list.size()]);
	}

	@Override
	public ProgramPart[] getProgramParts(Cup cup) {
		return _getProgramParts(cup);
	}

	@Override
	public boolean shouldRunUpdate() {
		return true;
	}

	@Override
	public int getUserId() {
		return userId;
	}

	@Override
	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public int getLanguageId() {
		return languageId;
	}

	@Override
	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}

	@Override
	public int getCupId() {
		return currentCupId;
	}

	@Override
	public void setCupId(int cupId) {
		this.currentCupId = cupId;
	}

	@Override
	public boolean readInBulk() {
		return readInBulk;
	}

	@Override
	public void setReadInBulk(boolean readInBulk) {
		this.readInBulk = readInBulk;
	}

	@Override
	public Database getDatabase() {
		// Each call builds a fresh wrapper chain: a cache layer holding results for 60 minutes
		// over a statistics layer over a ClientDatabase. The ClientDatabase's handleException
		// always returns false.
		return new DatabaseCacheWrapper(new StatisticsDatabaseWrapper(new ClientDatabase() {

			@Override
			protected boolean handleException(DatabaseException exception, QueryTask task) {
				return false;
			}
		}), new Util.Duration(60L, TimeUnit.MINUTES));
	}

	@Override
	public FileManager getFileManager() {
		return new ClientFileManager();
	}

	@Override
	public Mailer getMailer() {
		return new StateChangingMailer();
	}

	@Override
	public SMSSender getSMSSender() {
		return new ClientSMSSender();
	}

	@Override
	public CacheManager getCacheManager() {
		return new ClientCacheManager();
	}

	@Override
	public TaskManager getTaskManager() {
		// The task manager runs tasks over the shared client, so open() or reconnect() must have
		// succeeded before tasks can reach the server.
		return new TaskCacheWrapper(new ClientTaskManager(client));
	}

	@Override
	public SearchManager getSearchManager() {
		return new ClientSearchManager();
	}

	@Override
	public MatchCache getMatchCache() {
		return new MatchCache() {
			@Override
			public synchronized CachedMatch getMatch(int id) {

				// While fewer than 10 matches are cached, a successful lookup also queues a load
				// of all matches of that match's edition on GUI.rm with priority -9. This fills
				// the cache after the first hits. From 10 cached matches on, lookups only use the
				// parent cache. A missed lookup (null) queues nothing.
				if (idMatches.size() < 10) {
					final CachedMatch cm = super.getMatch(id);
					if (cm != null) {
						GUI.rm.queue(-9, new Runnable() {

							@Override
							public void run() {
								Logga.Debug("MatchCache", "Loading all matches...");
								readMatches(getEditionMatches.runQuery(cm.getEditionId()));
								Logga.Debug("MatchCache", "...Done loading all matches");
							}
						});
					}

					return cm;
				} else {
					return super.getMatch(id);
				}
			}

			@Override
			protected void handleCacheKey(CacheKey key) {
				// Only keys for the current cup are handled

				if (key.getCupId() == Context.getContext().getCupId()) {

					// A match-wide or schedule taint may change any match, so the whole cache is
					// emptied. A match_id taint removes only the match whose id is the key's first
					// id. Keys for other cups are ignored entirely.
					if (key.taint == Taints.match || key.taint.contains(Taints.schedule)) {
						System.err.println("CLEAR!");
						this.clearCache();
					}

					if (key.taint.contains(Taints.match_id)) {
						int matchId = key.getId(0);
						this.clear(matchId);
					}
				}
			}
		};
	}

	@Override
	public SubscriptionManager getSubscriptionManager() {
		return new ClientSubscriptionManager();
	}

	@Override
	public SessionManager getSessionManager() {
		return new ClientSessionManager();
	}

	@Override
	public Postbox getPostbox() {
		return new ClientPostbox();
	}

	@Override
	public PushManager getPushSender() {
		return new ClientPushManager();
	}

	@Override
	public TransitManager getTransitManager() {
		return new ClientTransitManager();
	}

	@Override
	public boolean isDeveloperContext() {
		return false;
	}

	@Override
	public HappeningManager getHappeningManager() {
		// Unlike the other getters, the happening manager is built once per context and then
		// reused.
		if (hm == null) {
			hm = new ClientHappeningManager();
		}
		return hm;
	}

	@Override
	public UserCupManager getUserCupManager() {
		return new ClientUserCupManager();
	}

	@Override
	public Cup.Environment getCurrentEnvironment() {
		// Runs GetEnvironmentTask through the global TaskManager and casts its result. This is a
		// round trip on every call, and the result is not cached.
		ObjectResult or = (ObjectResult) TaskManager.me().run(new GetEnvironmentTask());
		return (Cup.Environment) or.getResult();
	}

	@Override
	public PusherManager getPusherManager() {
		return new ClientPusherManager();
	}

	@Override
	public SportWayManager getSportWayManager() {
		return new ClientSportWayManager();
	}

	@Override
	public ApiManager getApiManager() {
		return new ClientApiManager();
	}

	@Override
	public IntercomManager getIntercomManager() {
		return new ClientIntercomManager();
	}

	@Override
	public CopperManager getCopperManager() {
		return new ClientCopperManager();
	}

	@Override
	public SolidTangoManager getSolidTangoManager() {
		return new ClientSolidTangoManager();
	}

	@Override
	public StripeManager getStripeManager() {
		return new SafeStripeManager();
	}

	@Override
	public StreamifyManager getStreamifyManager() {
		return new ClientStreamifyManager();
	}

	public void printMainStackTrace() {
		try {
			StringBuilder sb = new StringBuilder();
			if (Display.getDefault() != null) {
				StackTraceElement[] stackTrace = Display.getDefault().getThread().getStackTrace();
				// Starts at index 1, so the top frame of the UI thread's stack is left out. Any
				// failure while reading the stack is only logged.
				for (int i = 1; i < stackTrace.length; i++) {
					sb.append("\tat " + stackTrace[i] + "\n");
				}
				Logga.Debug("Client", "Stacktrace: " + sb.toString());
			}
		} catch (Exception e) {
			Logga.Debug("Client", "Could not print main strack trace");
		}
	}

}
