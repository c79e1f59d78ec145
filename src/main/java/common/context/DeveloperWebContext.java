/*
 * Context for a developer web server. The user, language and cup ids and the bulk-read flag are
 * kept in the context object that ThreadContextMap returns for the calling thread, not in fields.
 * getTaskManager opens its own Client to the host and port stored under the system password domain
 * and registers this web server. After every reconnect it clears all caches and registers again.
 * Database access is wrapped for statistics and caching, the match cache clears on match taints,
 * and most other getters build new client-side services.
 */
package common.context;

import common.Password;
import common.PasswordManager;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.ClientCacheManager;
import common.cache.DatabaseCacheWrapper;
import common.cache.TaskCacheWrapper;
import common.client.Client;
import common.client.ClientListener;
import common.events.ClientHappeningManager;
import common.events.HappeningManager;
import common.ftp.ClientFileManager;
import common.ftp.FileManager;
import common.intercom.ClientIntercomManager;
import common.intercom.IntercomManager;
import common.log.Logga;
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
import common.sms.DeveloperSMSSender;
import common.sms.SMSSender;
import common.solidtango.ClientSolidTangoManager;
import common.solidtango.SolidTangoManager;
import common.sportway.ClientSportWayManager;
import common.sportway.SportWayManager;
import common.streamify.ServerStreamifyManager;
import common.streamify.StreamifyManager;
import common.stripe.ServerStripeManager;
import common.stripe.StripeManager;
import common.task.ClientTaskManager;
import common.task.ObjectResult;
import common.task.TaskManager;
import common.task.login.RegisterWebServerTask;
import common.transit.ClientTransitManager;
import common.transit.TransitManager;

import db.ClientDatabase;
import db.Database;
import db.DatabaseException;
import db.task.QueryTask;

import modules.cup.iface.Cup;
import modules.cup.usercup.ClientUserCupManager;
import modules.cup.usercup.UserCupManager;
import modules.cup.usercup.tasks.GetEnvironmentTask;
import modules.cup.wrap.MatchCache;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.ClientSubscriptionManager;
import modules.regman.impl.forms.FormImpl;
import modules.web.api.ApiManager;
import modules.web.api.ClientApiManager;

import renterio.main.ProgramPart;

public class DeveloperWebContext extends Context {
	
	/**
	 * Static, and reassigned on each getDatabase call, so it holds the statistics wrapper from the
	 * latest call.
	 */
	public static StatisticsDatabaseWrapper dbstats;
	
	public DeveloperWebContext() {
		// Allows pending forms for this context.
		FormImpl.allowPending(true);
	}

	@Override
    public ProgramPart[] getProgramParts(Cup cup) {
	    // Returns null, so this context supplies no program parts.
	    return null;
    }

	@Override
    public boolean shouldRunUpdate() {
	    return false;
    }

	@Override
    public int getUserId() {
	    // Delegates to the thread context from ThreadContextMap, as every id and bulk-read
	    // accessor below does, so values are read and written per calling thread.
	    return ThreadContextMap.getThreadContext().getUserId();
    }

	@Override
    public void setUserId(int user_id) {
		ThreadContextMap.getThreadContext().setUserId(user_id);
    }

	@Override
    public int getLanguageId() {
	    return ThreadContextMap.getThreadContext().getLanguageId();
    }

	@Override
    public void setLanguageId(int language_id) {
		ThreadContextMap.getThreadContext().setLanguageId(language_id);
    }

	@Override
    public int getCupId() {
	    return ThreadContextMap.getThreadContext().getCupId();
    }

	@Override
    public void setCupId(int cup_id) {
		ThreadContextMap.getThreadContext().setCupId(cup_id);
    }
	
	@Override
	public boolean readInBulk() {
		return ThreadContextMap.getThreadContext().readInBulk();
	}
	
	@Override
	public void setReadInBulk(boolean readInBulk) {
		ThreadContextMap.getThreadContext().setReadInBulk(readInBulk);
	}

	@Override
    public Database getDatabase() {
		// Each call wraps a new ClientDatabase whose handleException returns false and stores that
		// statistics wrapper in dbstats. Unlike the desktop client, the cache wrapper gets an
		// extra true argument.
		dbstats = new StatisticsDatabaseWrapper(new ClientDatabase() {
			
			@Override
			protected boolean handleException(DatabaseException exception, QueryTask task) {
				return false;
			}
			
		});
	    return new DatabaseCacheWrapper(dbstats, true);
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
	    return new DeveloperSMSSender();
    }

	@Override
    public CacheManager getCacheManager() {
	    return new ClientCacheManager();
    }

	@Override
    public TaskManager getTaskManager() {
		// Each call opens a new Client with the host and port entries of the system password. The
		// port text has to parse as an integer, otherwise Integer.parseInt throws
		// NumberFormatException before any manager is built.
		Client client = new Client();
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.system);
		client.open(pwd.getData("host"), Integer.parseInt(pwd.getData("port")));
	    TaskManager tm = new TaskCacheWrapper(new ClientTaskManager(client));
	    // Registers the web server once over the new connection, before the manager is handed
	    // back.
	    tm.run(new RegisterWebServerTask());
	    // On reconnect every cache is cleared first and registration runs again. This goes through
	    // TaskManager.me(), the current manager, not through tm directly.
	    client.addClientListener(new ClientListener() {
			
			@Override
			public void clientDisconnected(Client client) { }
			
			@Override
			public void clientReconnected(Client client) {
				Logga.Debug("Client", "Before running RegisterWebServerTask");
				CacheManager.me().clearAll();
				TaskManager.me().run(new RegisterWebServerTask());
			}
			
		});
		return tm;
    }

	@Override
    public SearchManager getSearchManager() {
	    return new ClientSearchManager();
    }

	@Override
    public MatchCache getMatchCache() {
	    return new MatchCache() {
			protected void handleCacheKey(CacheKey key) {
				// Switches on the exact taint value. match empties the whole cache, match_id drops
				// the match whose id is the key's first id, and any other value changes nothing.
				// Unlike the desktop client cache, keys are handled for every cup.
				switch(key.taint) {
				case match:
					clearCache();
					break;
				case match_id:
					clear(key.getId(0));
					break;
				default: break;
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
	    return true;
    }
	
	@Override
	public HappeningManager getHappeningManager() {
	    return new ClientHappeningManager();
	}
	
	@Override
	public UserCupManager getUserCupManager() {
	    return new ClientUserCupManager();
	}
	
	@Override
	public Cup.Environment getCurrentEnvironment() {
		// Asks the current task manager for the environment and casts the result to
		// Cup.Environment.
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
	    return new ServerStripeManager();
	}
	
	@Override
	public StreamifyManager getStreamifyManager() {
	    return new ServerStreamifyManager();
	}
	
}
