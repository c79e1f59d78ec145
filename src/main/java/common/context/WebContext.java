/*
 * Supplies the web server's Context. The user, language and cup ids and the bulk-read flag are not
 * stored in this object; each accessor reads or writes the object that
 * ThreadContextMap.getThreadContext() returns when it is called. Every service getter constructs a
 * new implementation object on each call, mostly the Client variants. The task manager opens a
 * Client connection to the host and port kept in the system password domain and runs
 * RegisterWebServerTask at once, and again after every reconnect.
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
import common.sms.ClientSMSSender;
import common.sms.SMSSender;
import common.solidtango.ClientSolidTangoManager;
import common.solidtango.SolidTangoManager;
import common.sportway.ClientSportWayManager;
import common.sportway.SportWayManager;
import common.streamify.ClientStreamifyManager;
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

public class WebContext extends Context {

	/**
	 * Runs on each construction. FormImpl.allowPending(false) is applied, and java.awt.headless is
	 * set so that AWT-based code can run without a display.
	 */
	public WebContext() {
		FormImpl.allowPending(false);
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Returns null whatever cup is passed, so callers receive null rather than an empty array.
	 */
	@Override
	public ProgramPart[] getProgramParts(Cup cup) {
		return null;
	}

	@Override
	public boolean shouldRunUpdate() {
		return true;
	}
	
	/**
	 * This accessor and the ones for language, cup and bulk reading keep no field here. Each one
	 * goes to ThreadContextMap.getThreadContext() at the moment of the call.
	 */
	@Override
	public int getUserId() {
		return ThreadContextMap.getThreadContext().getUserId();
	}
	
	@Override
	public void setUserId(int userId) {
		ThreadContextMap.getThreadContext().setUserId(userId);
	}

	@Override
	public int getLanguageId() {
		return ThreadContextMap.getThreadContext().getLanguageId();
	}
	@Override
	public void setLanguageId(int languageId) {
		ThreadContextMap.getThreadContext().setLanguageId(languageId);
	}

	@Override
	public int getCupId() {
		return ThreadContextMap.getThreadContext().getCupId();
	}
	@Override
	public void setCupId(int cupId) {
		ThreadContextMap.getThreadContext().setCupId(cupId);
	}
	
	@Override
	public boolean readInBulk() {
		return ThreadContextMap.getThreadContext().readInBulk();
	}
	
	@Override
	public void setReadInBulk(boolean readInBulk) {
		ThreadContextMap.getThreadContext().setReadInBulk(readInBulk);
	}
	
	/**
	 * Builds a new ClientDatabase on every call and wraps it in DatabaseCacheWrapper. The
	 * anonymous override returns false from handleException for every DatabaseException and task.
	 */
	@Override
	public Database getDatabase() {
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

	/**
	 * The port string goes through Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException before open is called. RegisterWebServerTask runs on the wrapped
	 * manager before the reconnect listener is attached, so the first registration goes through
	 * the returned tm itself.
	 */
	@Override
	public TaskManager getTaskManager() {
		Client client = new Client();
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.system);
		client.open(pwd.getData("host"), Integer.parseInt(pwd.getData("port")));
		TaskManager tm = new TaskCacheWrapper(new ClientTaskManager(client));
		tm.run(new RegisterWebServerTask());
		client.addClientListener(new ClientListener() {
			@Override
			public void clientDisconnected(Client client) {
			}
			
			// After a reconnect, all caches are cleared and the registration is repeated. Both
			// steps go through CacheManager.me() and TaskManager.me() rather than the local tm, so
			// they use whatever managers the context resolves at that moment.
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
		// A key tainted match empties the whole cache. A key tainted match_id drops only the entry
		// for its first id, key.getId(0). Every other taint is ignored.
		return new MatchCache() {
			@Override
			protected void handleCacheKey(CacheKey key) {
				switch (key.taint) {
				case match: clearCache(); break;
				case match_id: clear(key.getId(0)); break;
				default:
					break;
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
		return new ClientHappeningManager();
	}

	@Override
	public UserCupManager getUserCupManager() {
		return new ClientUserCupManager();
	}
	
	/**
	 * Runs GetEnvironmentTask through TaskManager.me(). The casts assume an ObjectResult that
	 * wraps a Cup.Environment, and anything else throws ClassCastException.
	 */
	@Override
	public Cup.Environment getCurrentEnvironment() {
		ObjectResult or =  (ObjectResult) TaskManager.me().run(new GetEnvironmentTask());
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
		return new ServerStripeManager();
	}
	
	@Override
	public StreamifyManager getStreamifyManager() {
		return new ClientStreamifyManager();
	}
}
