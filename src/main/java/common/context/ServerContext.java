/*
 * Supplies the services a standalone server process runs on. It mirrors the satellite context
 * without any link to a main server: the postbox is a plain ServerPostbox, the user cup manager is
 * the server variant, and the match cache also reacts to schedule changes and to single match ids.
 * Most getters build a new implementation per call, ids live in the calling thread's context, and
 * only the happening manager is cached.
 */
package common.context;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.DatabaseCacheWrapper;
import common.cache.ServerCacheManager;
import common.cache.Taints;
import common.events.HappeningManager;
import common.events.ServerHappeningManager;
import common.ftp.FileManager;
import common.ftp.ServerFileManager;
import common.intercom.IntercomManager;
import common.intercom.ServerIntercomManager;
import common.mail.Mailer;
import common.mail.ServerMailer;
import common.postbox.Postbox;
import common.postbox.ServerPostbox;
import common.prosperworks.CopperManager;
import common.prosperworks.ServerCopperManager;
import common.push.PushManager;
import common.push.ServerPushManager;
import common.pusher.PusherManager;
import common.pusher.ServerPusherManager;
import common.search.manager.SearchManager;
import common.search.manager.ServerSearchManager;
import common.server.ServerDatabase;
import common.session.ServerSessionManager;
import common.session.SessionManager;
import common.sms.SMSSender;
import common.sms.SMSSender_BeepSend;
import common.solidtango.ServerSolidTangoManager;
import common.solidtango.SolidTangoManager;
import common.sportway.ServerSportWayManager;
import common.sportway.SportWayManager;
import common.streamify.ServerStreamifyManager;
import common.streamify.StreamifyManager;
import common.stripe.ServerStripeManager;
import common.stripe.StripeManager;
import common.task.ServerTaskManager;
import common.task.TaskManager;
import common.transit.ServerTransitManager;
import common.transit.TransitManager;

import db.ConnectionHandler;
import db.Database;
import db.DatabaseException;
import db.DistributedDatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import modules.cup.iface.Cup;
import modules.cup.usercup.ServerUserCupManager;
import modules.cup.usercup.UserCupManager;
import modules.cup.wrap.MatchCache;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.ServerSubscriptionManager;
import modules.regman.impl.forms.FormImpl;
import modules.web.api.ApiManager;
import modules.web.api.ServerApiManager;

import renterio.main.ProgramPart;

public class ServerContext extends Context {

    /**
     * Replaced on every getDatabase call, so it refers to the handler of the latest database
     * built.
     */
    public ConnectionHandler ch;
    /**
     * Created on first getHappeningManager call and shared by every later caller.
     */
    private ServerHappeningManager hm;

    public ServerContext() {
        // Pending forms are disabled, and AWT is put in headless mode so code that uses it needs
        // no display.
        FormImpl.allowPending(false);
        System.setProperty("java.awt.headless", "true");
    }

    @Override
    public ProgramPart[] getProgramParts(Cup cup) {
        // A server has no program parts, so this always throws.
        throw new RuntimeException("No programparts in serverContext!");
    }

    @Override
    public boolean shouldRunUpdate() {
        return false;
    }

    @Override
    public int getUserId() {
        // User, language and cup ids are stored per thread through ThreadContextMap, so concurrent
        // threads do not see each other's values.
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
        // Bulk reading is fixed at false; the setter below discards its argument.
        return false;
    }

    @Override
    public void setReadInBulk(boolean readInBulk) {

    }

    @Override
    public Database getDatabase() {
        // A new handler is built on each call, and the database credentials are looked up again
        // for every connection it opens.
        ch = new ConnectionHandler() {
            @Override
            public Connection openConnection() throws DatabaseException {
                try {
                    Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.database);
                    // Logs host, database and user name, without the password, before the
                    // connection attempt.
                    System.out.println("jdbc:postgresql://" + pwd.getData("host") + ":" + 5432 + "/"
                            + pwd.getData("db") + " __ " + pwd.getUsername());
                    Connection c = DriverManager.getConnection(
                            "jdbc:postgresql://" + pwd.getData("host") + "/"
                                    + pwd.getData("db"),
                            pwd.getUsername(), pwd.getPassword());
                    return c;
                } catch (SQLException e) {
                    // Wrapping the SQLException lets the failure leave through the
                    // DatabaseException that openConnection declares.
                    throw new DatabaseException(e);
                }
            }
        };
        try {
            // The connection is opened here, then wrapped as ServerDatabase, DistributedDatabase
            // and DatabaseCacheWrapper; any DatabaseException is rethrown unchecked, so a
            // connection failure stops the caller.
            ch.open();

            DistributedDatabase ddb = DistributedDatabase.createMe(new ServerDatabase(ch));
            return new DatabaseCacheWrapper(ddb, true, 1L);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public FileManager getFileManager() {
        return new ServerFileManager();
    }

    @Override
    public Mailer getMailer() {
        return new ServerMailer();
    }

    @Override
    public SMSSender getSMSSender() {
        return new SMSSender_BeepSend();
    }

    @Override
    public CacheManager getCacheManager() {
        return new ServerCacheManager();
    }

    @Override
    public TaskManager getTaskManager() {
        // A fresh manager per call; unlike the satellite context, there is no second manager for a
        // main server.
        return new ServerTaskManager();
    }

    @Override
    public SearchManager getSearchManager() {
        return new ServerSearchManager();
    }

    @Override
    public MatchCache getMatchCache() {
        // Each call returns a new MatchCache whose invalidation is driven by the taint on each
        // incoming cache key.
        return new MatchCache() {
            @Override
            protected void handleCacheKey(CacheKey key) {
                // Taints for general data, results or the schedule wipe the whole cache at once.
                if (key.taint.contains(Taints.general)
                    || key.taint.contains(Taints.results)
                    || key.taint.contains(Taints.schedule)
                ) {
                    clearCache();
                }
                // A reference comparison: it matches only when the key's taint is the match_id
                // constant itself, and then clears just the entry for the id at index 0 of the
                // key.
                if (key.taint == Taints.match_id) {
                    clear(key.getId(0));
                }
            }
        };
    }

    @Override
    public SubscriptionManager getSubscriptionManager() {
        // Builds a new manager, registers it as a cache listener at the subscription priority, and
        // loads it through reload before returning; each call adds another registered listener.
        ServerSubscriptionManager ssm = new ServerSubscriptionManager();
        CacheManager.me().register(ssm, CacheManager.CacheListenerPriorities.subscription);
        ssm.reload();
        return ssm;
    }

    @Override
    public SessionManager getSessionManager() {
        return new ServerSessionManager();
    }

    @Override
    public Postbox getPostbox() {
        // Unlike the satellite context, the postbox is returned with no connection to another
        // server and no registration task.
        return new ServerPostbox();
    }

    @Override
    public PushManager getPushSender() {
        return new ServerPushManager();
    }

    @Override
    public TransitManager getTransitManager() {
        return new ServerTransitManager();
    }

    @Override
    public boolean isDeveloperContext() {
        return false;
    }

    @Override
    public HappeningManager getHappeningManager() {
        // Lazily created on the first call; later calls return the same object.
        if (hm == null) {
            hm = new ServerHappeningManager();
        }
        return hm;
    }

    @Override
    public UserCupManager getUserCupManager() {
        return new ServerUserCupManager();
    }

    @Override
    public Cup.Environment getCurrentEnvironment() {
        // Reads "env" from the main password domain and maps it onto Cup.Environment through
        // Util.toEnum, also passing Cup.Environment.se.
        Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.main);
        String env = pwd.getData("env");
        return Util.toEnum(env, Cup.Environment.se);
    }

    @Override
    public PusherManager getPusherManager() {
        return new ServerPusherManager();
    }
    
    @Override
    public SportWayManager getSportWayManager() {
        return new ServerSportWayManager();
    }
    
    @Override
    public ApiManager getApiManager() {
        return new ServerApiManager();
    }

    @Override
    public IntercomManager getIntercomManager() {
        return new ServerIntercomManager();
    }
    
    @Override
    public CopperManager getCopperManager() {
        return new ServerCopperManager();
    }

    @Override
    public SolidTangoManager getSolidTangoManager() {
        return new ServerSolidTangoManager();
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
