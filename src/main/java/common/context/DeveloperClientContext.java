/*
 * Sets up the context for a desktop developer client. The constructor creates one Client
 * connection, which the task manager shares, and most service getters build a new client-side
 * service on each call. The constructor also rotates the log file and attaches log handlers. open
 * has to be called before tasks can reach the server, and reconnect moves the connection to
 * another environment. The user, language and cup ids and the bulk-read flag are plain instance
 * fields, so every thread shares one value. Database access is wrapped for statistics and caching,
 * and the match cache loads a whole edition in the background.
 */
package common.context;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.ClientCacheManager;
import common.cache.DatabaseCacheWrapper;
import common.cache.Taints;
import common.cache.TaskCacheWrapper;
import common.client.Client;
import common.client.ClientConnector;
import common.client.ClientTaskListener;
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
import common.log.NewRelicLoggaHandler;
import common.mail.Mailer;
import common.mail.StateChangingMailer;
import common.postbox.ClientPostbox;
import common.postbox.Postbox;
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
import common.streamify.ServerStreamifyManager;
import common.streamify.StreamifyManager;
import common.stripe.SafeStripeManager;
import common.stripe.StripeManager;
import common.task.ClientTaskManager;
import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskManager;
import common.task.TaskResult;
import common.transit.ClientTransitManager;
import common.transit.TransitManager;

import db.ClientDatabase;
import db.DataSet;
import db.Database;
import db.DatabaseException;
import db.Query;
import db.QueryParameter;
import db.task.QueryTask;

import java.io.File;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.usercup.ServerUserCupManager;
import modules.cup.usercup.UserCupManager;
import modules.cup.usercup.tasks.GetEnvironmentTask;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.ClientSubscriptionManager;
import modules.regman.impl.forms.FormImpl;
import modules.web.api.ApiManager;
import modules.web.api.ClientApiManager;

import org.apache.velocity.app.Velocity;
import org.eclipse.swt.widgets.Display;

import renterio.main.ProgramPart;
import renterio.util.GUI;
import renterio.version.VersionPart;

public class DeveloperClientContext extends Context {
	
	/**
	 * The single connection created in the constructor. Every task manager from getTaskManager
	 * sends through it, and open, reconnect and setClientConnector all act on it.
	 */
	private Client client;
	/**
	 * Only setIsTesting and isTesting touch this flag, and no other method in this class reads it.
	 */
	private boolean testing;
	private int userId;
	private int languageId;
	private int cupId;
	/**
	 * Starts as true until setReadInBulk changes it.
	 */
	private boolean readInBulk = true;
	
	/**
	 * Static, and reassigned on each getDatabase call, so it holds the statistics wrapper built by
	 * the latest call.
	 */
	public static StatisticsDatabaseWrapper dbstats;
	
	public DeveloperClientContext() {
		// Anonymous Client subclass whose runUnhandled hands every task and listener on to the
		// base implementation.
		client = new Client() {
			
			@Override
			public <T extends TaskResult> T runUnhandled(Task task,
					ClientTaskListener listener) throws Exception {
				if(Thread.currentThread() == Display.getDefault().getThread() || Thread.currentThread().getName().contains("AWT")) {
				}
				return super.runUnhandled(task, listener);
			}
			
		};
		// Keeps one earlier run. Any old log.txt.old is deleted and the current log.txt is renamed
		// to take its place, so the file handler added below starts a fresh log. An exception here
		// is only printed, so the handlers are still added.
		try {
			if(new File("log.txt").exists()) {
				new File("log.txt.old").delete();
				new File("log.txt").renameTo(new File("log.txt.old"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Log output goes to the file, the console, a GUI handler and a remote handler.
		Logga.get().addHandler(new FileLoggaHandler("log.txt", true));
		Logga.get().addHandler(new ConsoleLoggaHandler());
		Logga.get().addHandler(new GUIHandler(false));
		Logga.get().addHandler(new NewRelicLoggaHandler());
		// Debug messages tagged Ping or Query are left out of the log.
		Logga.get().debug_disableTags("Ping", "Query");
		// Allows pending forms; ImageClientContext passes false here instead.
		FormImpl.allowPending(true);
	}
	
	/**
	 * Loads the Velocity template settings from velocity.developerclient.properties before
	 * connecting. Any initialization exception is caught and ignored, so the connection is still
	 * tried, and the result is whatever client.open reports.
	 */
	public boolean open(String host, int port) {
		try {
			Velocity.init("velocity.developerclient.properties");
		} catch(Exception e) { }
		return client.open(host, port);
	}
	
	public void reconnect(Cup.Environment env) {
		// Reopens the shared client on the host given by env.doff(), on port 8080 whatever port
		// was passed to open.
		client.closeKillnReopen(env.doff(), 8080);
	}
	
	public void setClientConnector(ClientConnector connector) {
		client.setConnector(connector);
	}
	
	@Override
	public ProgramPart[] getProgramParts(Cup cup) {
		// Copies the cup's parts from ClientContext into an array one slot longer and puts a
		// VersionPart last. For example, three parts give an array of four, with the VersionPart
		// at index 3.
		ProgramPart[] parts = ClientContext._getProgramParts(cup);
		ProgramPart[] allParts = new ProgramPart[parts.length+1];
		for(int i = 0; i < parts.length; i++) {
			allParts[i] = parts[i];
		}
		allParts[parts.length] = new VersionPart();
		return allParts;
	}
	
	@Override
    public boolean shouldRunUpdate() {
	    return false;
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
	    return cupId;
    }

	@Override
    public void setCupId(int cupId) {
		this.cupId = cupId;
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
		// Each call builds a new ClientDatabase whose handleException returns false, wraps it for
		// statistics, publishes that wrapper in dbstats, and returns a cache wrapper around it.
		dbstats = new StatisticsDatabaseWrapper(new ClientDatabase() {
			
			@Override
			protected boolean handleException(DatabaseException exception,
					QueryTask task) {
				return false;
			}
			
			@Override
			public DataSet runQuery(Query qry,
					List<QueryParameter> parameterList) throws DatabaseException {
				return super.runQuery(qry, parameterList);
			}
			
		});
	    return new DatabaseCacheWrapper(dbstats);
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
	    // Every manager returned here is built on the same client, with a task cache in front of
	    // it.
	    return new TaskCacheWrapper(new ClientTaskManager(client));
    }

	@Override
    public SearchManager getSearchManager() {
	    return new ClientSearchManager();
    }

	@Override
    public MatchCache getMatchCache() {
	    // Clears matches for the current cup when cache keys arrive, and loads a whole edition in
	    // the background while it holds fewer than ten matches.
	    return new MatchCache() {
			public synchronized CachedMatch getMatch(int match_id) {
				// While the cache is still nearly empty, load the whole edition in the background
				if(idMatches.size() < 10) {
					// The requested match is fetched synchronously first. The edition load is
					// queued only when that match exists, so an unknown id returns null without
					// queuing any work.
					final CachedMatch cm = super.getMatch(match_id);
					if(cm != null) {
						// Queued on the GUI runner at fast priority, so this synchronized method
						// returns without waiting for the edition query. Until the cache reaches
						// ten entries, each further lookup can queue another load.
						GUI.rm.queue(GUI.PRIORITY_FAST, new Runnable() {
							public void run() {
								Logga.Debug("MatchCache", "Loading all matches...");
								readMatches(getEditionMatches.runQuery(cm.getEditionId()));
								Logga.Debug("MatchCache", "...Done loading all matches");
							}
						});
					}
					return cm;
				}
				// With ten or more matches cached, lookups go straight to the base cache.
				return super.getMatch(match_id);
			}
			protected void handleCacheKey(CacheKey key) {
				// Keys for other cups are ignored. A taint equal to match, or one containing
				// schedule, empties the whole cache. A taint containing match_id also drops the
				// match whose id is the key's first id.
				if(key.getCupId() == getContext().getCupId()) {
					if(key.taint == Taints.match || key.taint.contains(Taints.schedule)) {
						System.err.println("CLEAR!");
						clearCache();
					}
					if(key.taint.contains(Taints.match_id)) {
						int matchId = key.getId(0);
						clear(matchId);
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
	
	public void setIsTesting(boolean testing) {
		this.testing = testing;
	}
	
	public boolean isTesting() {
		return testing;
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
	    return true;
    }
	
	@Override
	public HappeningManager getHappeningManager() {
	    return new ClientHappeningManager();
	}
	
	@Override
	public UserCupManager getUserCupManager() {
	    return new ServerUserCupManager();
	}
	
	@Override
	public Cup.Environment getCurrentEnvironment() {
		// Runs GetEnvironmentTask through the current task manager and casts the returned object
		// to Cup.Environment.
		ObjectResult result = TaskManager.me().run(new GetEnvironmentTask());
		return (Cup.Environment) result.getResult();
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
	    return new ServerStreamifyManager();
	}
	
}
