/*
 * Supplies the services a sub-server runs with, and most of them hand their work to a parent
 * server through one shared client and its task manager. Values such as user, language and cup ids
 * are stored per thread in ThreadContextMap. getDatabase builds a PostgreSQL connection handler, a
 * cached distributed database and a state machine. getPostbox connects to the parent on a daemon
 * thread and registers there, and it registers again after each reconnect. init must run before
 * any getter that uses serverClient or serverTaskManager. getDatabase must run before start or
 * stopAndDrop.
 */
package common.context;

import common.Password;
import common.PasswordManager;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.DatabaseCacheWrapper;
import common.cache.ServerCacheManager;
import common.cache.Taints;
import common.client.Client;
import common.client.ClientListener;
import common.events.ClientHappeningManager;
import common.events.HappeningManager;
import common.ftp.FileManager;
import common.ftp.ServerFileManager;
import common.intercom.ClientIntercomManager;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.mail.Mailer;
import common.mail.StateChangingMailer;
import common.postbox.Postbox;
import common.postbox.PostboxListener;
import common.postbox.SubServerPostbox;
import common.prosperworks.ClientCopperManager;
import common.prosperworks.CopperManager;
import common.push.ClientPushManager;
import common.push.PushManager;
import common.pusher.ClientPusherManager;
import common.pusher.PusherManager;
import common.search.manager.ClientSearchManager;
import common.search.manager.SearchManager;
import common.server.ServerDatabase;
import common.server.UntaintedDatabaseWrapper;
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
import common.task.ServerTaskManager;
import common.task.Task;
import common.task.TaskManager;
import common.task.login.RegisterSubServerTask;
import common.transit.ClientTransitManager;
import common.transit.TransitManager;

import db.ConnectionHandler;
import db.Database;
import db.DatabaseException;
import db.DistributedDatabase;
import db.state.SubServerFSM;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import modules.cup.iface.Cup;
import modules.cup.usercup.ServerUserCupManager;
import modules.cup.usercup.UserCupManager;
import modules.cup.usercup.tasks.GetEnvironmentTask;
import modules.cup.wrap.MatchCache;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.ClientSubscriptionManager;
import modules.regman.impl.forms.FormImpl;
import modules.web.api.ApiManager;
import modules.web.api.ClientApiManager;

import renterio.main.ProgramPart;

public class SubServerContext extends Context
{
	private ConnectionHandler ch;
	private Database db;
	private ClientTaskManager serverTaskManager;
	private Client serverClient;
	private SubServerFSM fsm;
	/**
	 * Set to true and notified only after the first registration in getPostbox succeeds, so other
	 * threads can wait on this object for it. Later registrations after a reconnect leave it
	 * unchanged.
	 */
	private AtomicBoolean isRegisterSubServerDone = new AtomicBoolean(false);
	public SubServerContext()
	{
		FormImpl.allowPending(false);
	}
	public void init()
	{
		// The client is only created here. The connection to the parent is opened by the thread
		// that getPostbox starts.
		serverClient = new Client();
		this.serverTaskManager = new ClientTaskManager(serverClient);
		//Register the subserver at parentserver
		Postbox.me();
	}
	public SubServerFSM getFSM()
	{
		return fsm;
	}
	public AtomicBoolean getIsRegisterSubServerDone()
	{
		return isRegisterSubServerDone;
	}
	@Override public ProgramPart[] getProgramParts(Cup cup)
	{
		// A sub-server context has no program parts, so this always throws.
		throw new RuntimeException("No programparts in serverContext!");
	}
	@Override
	public boolean shouldRunUpdate()
	{
		return false;
	}
	@Override
	public int getUserId()
	{
		return ThreadContextMap.getThreadContext().getUserId();
	}
	@Override
	public void setUserId(int userId)
	{
		ThreadContextMap.getThreadContext().setUserId(userId);
	}

	@Override
	public int getLanguageId()
	{
		return ThreadContextMap.getThreadContext().getLanguageId();
	}
	@Override
	public void setLanguageId(int languageId)
	{
		ThreadContextMap.getThreadContext().setLanguageId(languageId);
	}
	@Override
	public int getCupId()
	{
		return ThreadContextMap.getThreadContext().getCupId();
	}
	@Override
	public void setCupId(int cupId)
	{
		ThreadContextMap.getThreadContext().setCupId(cupId);
	}
	@Override
	public boolean readInBulk()
	{
		// Always false, and setReadInBulk below ignores its argument, so bulk reading cannot be
		// turned on.
		return false;
	}
	@Override
	public void setReadInBulk(boolean readInBulk)
	{
	}
	public ConnectionHandler getConnectionHandler()
	{
		// Null until getDatabase has run.
		return ch;
	}
	public ConnectionHandler createConnectionHandler()
	{
		return new ConnectionHandler()
		{
			@Override
			public Connection openConnection() throws DatabaseException
			{
				try
				{
					Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
					Connection c = DriverManager.getConnection("jdbc:postgresql://"+pwd.getData("host")+"/"+pwd.getData("db"), pwd.getUsername(), pwd.getPassword());
					return c;
				}
				catch (SQLException e)
				{
					// The SQLException is wrapped so callers only have to handle
					// DatabaseException.
					throw new DatabaseException(e);
				}
			}
		};
	}
	/**
	 * Each call replaces ch, db and fsm. This must run before start() or stopAndDrop(), which
	 * use ch. DatabaseException is rethrown unchecked.
	 */
	@Override public Database getDatabase()
	{
		ch = createConnectionHandler();
		Logga.Debug("DistributedDatabase", "Created ConnectionHandler");
		// The layers are ServerDatabase over ch, then DistributedDatabase, then the cache wrapper.
		// The arguments true and 1000 are passed unchanged.
		try { db = new DatabaseCacheWrapper(DistributedDatabase.createMe(new ServerDatabase(ch)), true, 1000); } catch (DatabaseException e) {	throw new RuntimeException(e); }
		Logga.Debug("DistributedDatabase", "Created DistributedDatabase");
		Logga.Debug("DistributedDatabase", "Started SyncDatabaseThread");
		// The state machine starts in the Start state and holds this context.
		fsm = new SubServerFSM(SubServerFSM.SubServerStates.Start, this);
		// Callers get the untainted wrapper, while db keeps the cached distributed database.
		return new UntaintedDatabaseWrapper(db);
	}

	@Override public FileManager getFileManager()
	{
		return new ServerFileManager();
	}
	@Override public Mailer getMailer()
	{
		return new StateChangingMailer(serverTaskManager);
	}
	@Override public SMSSender getSMSSender()
	{
		return new ClientSMSSender(serverTaskManager);
	}
	@Override
	public CacheManager getCacheManager()
	{
		return new ServerCacheManager();
	}
	@Override
	public TaskManager getTaskManager()
	{
		return new ServerTaskManager();
	}
	public TaskManager getServerTaskManager()
	{
		return this.serverTaskManager;
	}
	@Override
	public SearchManager getSearchManager()
	{
		return new ClientSearchManager(serverTaskManager);
	}
	@Override
	public MatchCache getMatchCache()
	{
		return new MatchCache()
		{
			@Override
			protected void handleCacheKey(CacheKey key)
			{
				// Only the general and results taints clear the cache. A key with any other taint
				// leaves it as it is, and a match clears the whole cache, not just one key.
				if(key.taint.contains(Taints.general) || key.taint.contains(Taints.results))
					clearCache();
			}
		};
	}
	@Override
	public SubscriptionManager getSubscriptionManager()
	{
		return new ClientSubscriptionManager(this.serverTaskManager);
	}
	@Override
	public SessionManager getSessionManager()
	{
		return new ClientSessionManager(serverTaskManager);
	}
	@Override
	public Postbox getPostbox()
	{
		// The postbox shares serverClient, so it depends on the connection that the thread below
		// opens.
		final SubServerPostbox postbox = new SubServerPostbox(serverClient);
		new Thread("SubServerConnectThread") {
			// setDaemon must be called before super.start, because a started thread cannot change
			// it. As a daemon, this thread does not keep the JVM alive.
			@Override public void start()
			{
				setDaemon(true);
				super.start();
			}
			@Override
			public void run()
			{
				Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.system);
				serverClient.open(pwd.getData("host"), Integer.parseInt(pwd.getData("port")));
				try {
					// Registers under this postbox's id, and the reconnect listener uses the same
					// id.
					Task task = new RegisterSubServerTask(postbox.id);
	        		serverClient.runUnhandled(task, task.getDefaultListener());
	        		// notifyAll requires holding the monitor of the flag object. Threads waiting
	        		// on that object wake once it is true.
	        		synchronized(isRegisterSubServerDone)
	        		{
	        			isRegisterSubServerDone.set(true);
	        			isRegisterSubServerDone.notifyAll();
	        		}
				} catch (Exception e)
				{
					Logga.Crash(e);
				}
			}
		}.start();
		// The listener is added after the thread has started, and it sends the same registration
		// task again whenever the client reconnects.
		serverClient.addClientListener(new ClientListener() {
			@Override
			public void clientDisconnected(Client client)
			{
			}
			@Override
			public void clientReconnected(Client client)
			{
				Logga.Debug("SubServer","Before running RegisterSubServerTask");
				try {
					Task task = new RegisterSubServerTask(postbox.id);
					client.runUnhandled(task, task.getDefaultListener());
				} catch (Exception e)
				{
					Logga.Crash(e);
				}
			}
		});
		postbox.start();
		// Each CacheKey that arrives through the postbox clears the matching entry in the shared
		// CacheManager.
		postbox.listen(new PostboxListener<CacheKey>() {
			@Override
			public void handle(CacheKey key, String message, long socketId, String ip, long... socketIds)
			{
				CacheManager.me().clear(key);
			}
		});
		return postbox;
	}
	@Override
	public PushManager getPushSender()
	{
		return new ClientPushManager(serverTaskManager);
	}
	@Override
	public TransitManager getTransitManager()
	{
		return new ClientTransitManager(serverTaskManager);
	}
	@Override
	public boolean isDeveloperContext() { return false; }
	public String getParentAddress()
	{		
		// Reads the same system entry that getPostbox connects with, but returns only the host,
		// without the port.
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.system);
		return pwd.getData("host");
	}
	public void stopAndDrop() throws DatabaseException
	{
		// Closing ch first releases this context's own connections before all others are ended. ch
		// is null unless getDatabase ran.
		ch.close();
		Connection c = null;
		try {
			Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
			// Connects to the postgres database on localhost, because a database cannot be dropped
			// while connected to it.
			c = DriverManager.getConnection("jdbc:postgresql://localhost/postgres", pwd.getUsername(), pwd.getPassword());
			Logga.Debug("SubServerContext", "Killing all connections...");
			Statement s = c.createStatement();
			// Builds a number from major and minor version. For example, major 9 and minor 1 give
			// 9.1, which takes the procpid branch, while 9.3 and later use pid.
			double version = c.getMetaData().getDatabaseMajorVersion()+c.getMetaData().getDatabaseMinorVersion()/10.0;
	        System.err.println("DB Version: "+version);
			if (version < 9.3) {
		        // Ends every other backend and skips the current one, so the connection used for
		        // the drop stays open.
		        s.executeQuery("SELECT procpid, (SELECT pg_terminate_backend(procpid)) as killed " + 
		        "\tFROM pg_stat_activity " + 
		        "\tWHERE procpid != pg_backend_pid()");
			} else {
				s.executeQuery("SELECT pid, (SELECT pg_terminate_backend(pid)) as killed " + 
				        "\tFROM pg_stat_activity " + 
				        "\tWHERE pid != pg_backend_pid()");
			}
			Logga.Debug("SubServerContext", "Dropping database...");
			try {
				s = c.createStatement();
				s.execute("DROP DATABASE cupman;");
			}
			catch (SQLException e)
			{
				// A missing database is ignored, so calling this twice does not fail. Any other
				// drop error is rethrown to the outer catch.
				if (!e.getMessage().contains("does not exist"))
					throw e;
			}
		} catch (SQLException e)
		{
			// SQL errors are logged and not rethrown, so callers only see a DatabaseException from
			// ch.close.
			Logga.Crash(e);
		}
		finally
		{
			try
			{
				if (c != null && !c.isClosed())
					c.close();
			}
			catch (SQLException e)
			{
				Logga.Crash(e);
			}
		}
	}
	public void start() throws DatabaseException
	{
		// Requires getDatabase first, since ch is created there.
		ch.open();
	}
	@Override
	public HappeningManager getHappeningManager()
	{
		return new ClientHappeningManager(serverTaskManager);
	}
	@Override
	public UserCupManager getUserCupManager()
	{
		return new ServerUserCupManager();
	}
	@Override
	public Cup.Environment getCurrentEnvironment()
	{
		// Runs GetEnvironmentTask through the parent and blocks for its result. The result is cast
		// to ObjectResult and then Cup.Environment, so any other result type throws
		// ClassCastException.
		return (Cup.Environment)((ObjectResult)serverTaskManager.run(new GetEnvironmentTask())).getResult();
	}
	@Override
	public PusherManager getPusherManager()
	{
		return new ClientPusherManager(serverTaskManager);
	}
	@Override
	public SportWayManager getSportWayManager()
	{
		return new ClientSportWayManager(serverTaskManager);
	}
	@Override
	public ApiManager getApiManager()
	{
		return new ClientApiManager(serverTaskManager);
	}
	@Override
	public IntercomManager getIntercomManager()
	{
		// This getter and the ones below it take no task manager, unlike most getters above.
		return new ClientIntercomManager();
	}
	@Override
	public CopperManager getCopperManager()
	{
		return new ClientCopperManager();
	}
	@Override
	public SolidTangoManager getSolidTangoManager()
	{
		return new ClientSolidTangoManager();
	}
	@Override
	public StripeManager getStripeManager()
	{
		return new ServerStripeManager();
	}
	@Override
	public StreamifyManager getStreamifyManager()
	{
		return new ClientStreamifyManager();
	}
}
