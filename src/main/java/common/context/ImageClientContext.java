/*
 * Client context that works through one Client created in the constructor. open and
 * setClientConnector act on that client, and getTaskManager wraps it with a task cache. The user,
 * language and cup ids and the bulk-read flag are plain fields shared by all threads. Unlike the
 * developer client, it turns pending forms off, attaches no log handlers, reports that it is not a
 * developer context, and uses a match cache that only ever clears in full. The other getters build
 * a new client-side service on each call.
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
import common.events.ClientHappeningManager;
import common.events.HappeningManager;
import common.ftp.ClientFileManager;
import common.ftp.FileManager;
import common.intercom.ClientIntercomManager;
import common.intercom.IntercomManager;
import common.mail.ClientMailer;
import common.mail.Mailer;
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

public class ImageClientContext extends Context {
	
	/**
	 * Created once in the constructor and reused by every task manager that getTaskManager
	 * returns.
	 */
	private Client client;
	private int userId;
	private int languageId;
	private int cupId;
	/**
	 * Starts as true until setReadInBulk changes it.
	 */
	private boolean readInBulk = true;
	
	public ImageClientContext() {
		client = new Client();
		// Turns pending forms off, where both developer contexts turn them on.
		FormImpl.allowPending(false);
	}
	
	public boolean open(String host, int port) {
		// Connects the shared client without any template setup and returns whatever client.open
		// reports.
		return client.open(host, port);
	}
	
	public void setClientConnector(ClientConnector connector) {
		client.setConnector(connector);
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
	    // The ClientDatabase, whose handleException returns false, is wrapped only for caching. No
	    // statistics wrapper is built or kept here.
	    return new DatabaseCacheWrapper(new ClientDatabase() {
			
			@Override
			protected boolean handleException(DatabaseException exception, QueryTask task) {
				return false;
			}
			
		});
    }

	@Override
    public FileManager getFileManager() {
	    return new ClientFileManager();
    }

	@Override
    public Mailer getMailer() {
	    return new ClientMailer();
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
	    // All managers returned here send through the same client from the constructor.
	    return new TaskCacheWrapper(new ClientTaskManager(client));
    }

	@Override
    public SearchManager getSearchManager() {
	    return new ClientSearchManager();
    }

	@Override
    public MatchCache getMatchCache() {
	    return new MatchCache() {
			protected void handleCacheKey(CacheKey key) {
				// Any key whose taint contains general or results empties the whole cache,
				// whatever cup the key belongs to. Single matches are never dropped on their own
				// here.
				if(key.taint.contains(Taints.general) || key.taint.contains(Taints.results))
					clearCache();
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
	    // Reports false, so this context is not treated as a developer context.
	    return false;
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
	    return new ClientStreamifyManager();
	}
	
}
