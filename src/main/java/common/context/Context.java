/*
 * Abstract base for the runtime a program runs in. Subclasses supply every service (database,
 * mailer, task manager, caches and the rest) and store the current user, cup and language ids.
 * This class turns those ids into entities, where 0 means none. A single static current context is
 * set by setContext(). getContext() falls back to creating a DeveloperServerContext when none was
 * set, so other runtimes must call setContext() before anything calls getContext().
 */
package common.context;

import com.google.common.base.Optional;

import common.cache.CacheManager;
import common.events.HappeningManager;
import common.ftp.FileManager;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.mail.Mailer;
import common.postbox.Postbox;
import common.prosperworks.CopperManager;
import common.push.PushManager;
import common.pusher.PusherManager;
import common.search.manager.SearchManager;
import common.session.SessionManager;
import common.sms.SMSSender;
import common.solidtango.SolidTangoManager;
import common.sportway.SportWayManager;
import common.streamify.StreamifyManager;
import common.stripe.StripeManager;
import common.task.TaskManager;
import common.transit.TransitManager;

import db.Database;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.LanguageImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.cup.usercup.UserCupManager;
import modules.cup.wrap.MatchCache;
import modules.notify.iface.SubscriptionManager;
import modules.web.api.ApiManager;

import renterio.main.ProgramPart;

public abstract class Context {

	static {
		// Load the PostgreSQL JDBC driver if it is available
		try {
			// A missing PostgreSQL driver is ignored, so contexts that never open a JDBC
			// connection still load.
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
		}
	}

	public abstract Database getDatabase();

	public abstract Mailer getMailer();

	public abstract SMSSender getSMSSender();

	public abstract FileManager getFileManager();

	public abstract CacheManager getCacheManager();

	public abstract TaskManager getTaskManager();

	public abstract SearchManager getSearchManager();

	public abstract MatchCache getMatchCache();

	public abstract SubscriptionManager getSubscriptionManager();

	public abstract SessionManager getSessionManager();

	public abstract HappeningManager getHappeningManager();

	public abstract Postbox getPostbox();

	public abstract PushManager getPushSender();

	public abstract TransitManager getTransitManager();

	public abstract PusherManager getPusherManager();

	public abstract boolean isDeveloperContext();

	public Map<String, String> getContextInfo() {
		// Diagnostic snapshot made of the raw ids, the concrete context class name and the
		// language code. Language is "none" when no language id is set or the language is not
		// found.
		Map<String, String> info = new HashMap<String, String>();
		info.put("userId", getUserId() + "");
		info.put("cupId", getCupId() + "");
		info.put("context", this.getClass().getSimpleName());
		Optional<Language> lang = getLanguage();
		info.put("language", lang.isPresent() ? lang.get().getCode() : "none");
		return info;
	}

	public abstract ProgramPart[] getProgramParts(Cup cup);

	public abstract boolean shouldRunUpdate();

	private static Context context;

	private static Class<? extends Context> clazz;

	public static void setContext(Context context) {
		Context.context = context;
	}

	/**
	 * The context set so far, or null: unlike getContext() this makes none.
	 */
	public static Context getContextIfSet() {
		return context;
	}

	public static Context getContext() {
		// The first getContext() call without a context set installs a DeveloperServerContext for
		// good, and later setContext() calls replace it. getContextIfSet() reads the same field
		// without this fallback.
		if (context == null) {
			Logga.Debug("Context", "Context autoconstructed to be DeveloperServerContext");
			context = new DeveloperServerContext();
		}
		return context;
	}

	public abstract void setUserId(int userId);

	public abstract int getUserId();

	public void setUser(User user) {
		// A null user clears the id to 0, which getUser() reads as no user.
		this.setUserId(user == null ? 0 : user.getId());
	}

	public User getUser() {
		int userId = getUserId();
		// Id 0 returns null without a database lookup, so callers such as Consents get a null user
		// when nobody is logged in.
		if (userId == 0) {
			return null;
		}

		return UserImpl.SQL.getEntity(userId);
	}

	public abstract void setLanguageId(int languageId);

	public abstract int getLanguageId();

	public void setLanguage(Language lang) {
		this.setLanguageId(lang.getId());
	}

	public Optional<Language> getLanguage() {
		int langId = getLanguageId();
		// Two cases give absent: a 0 id skips the lookup, and fromNullable turns a language
		// missing from the database into absent.
		if (langId == 0) {
			return Optional.absent();
		}
		return Optional.fromNullable(LanguageImpl.SQL.getEntity(langId));
	}

	public static Language lang() {
		// Falls back to English when the context has no language or it cannot be found.
		return getContext().getLanguage().or(LanguageImpl.english());
	}

	public abstract void setCupId(int cupId);

	public abstract int getCupId();

	public Cup getCup() {
		int cupId = getCupId();
		// As with users, cup id 0 means no current cup and gives null without a lookup.
		if (cupId == 0) {
			return null;
		}

		return CupImpl.SQL.getEntity(cupId);
	}

	public abstract boolean readInBulk();

	public abstract void setReadInBulk(boolean readInBulk);

	public abstract UserCupManager getUserCupManager();

	public abstract Cup.Environment getCurrentEnvironment();

	public abstract SportWayManager getSportWayManager();

	public abstract ApiManager getApiManager();

	public abstract IntercomManager getIntercomManager();

	public abstract CopperManager getCopperManager();

	public abstract SolidTangoManager getSolidTangoManager();

	public abstract StripeManager getStripeManager();

	public abstract StreamifyManager getStreamifyManager();

}
