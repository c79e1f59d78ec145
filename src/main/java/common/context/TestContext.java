/*
 * Supplies a Context that works without a server or database, for running the listed program parts
 * locally. The user, language and cup ids and the bulk-read flag live in plain instance fields set
 * through their setters. getCup builds a fresh placeholder Cup on every call: its getters return
 * zero, false, empty or null, and its setters do nothing. Back-end services such as the database,
 * mailer, cache and search return null, several external-service managers are created anew per
 * call, and tasks run synchronously on the calling thread.
 */
package common.context;

import common.Tuple;
import common.Util;
import common.cache.CacheManager;
import common.client.ClientConnector;
import common.client.ClientTaskListener;
import common.events.HappeningManager;
import common.ftp.FileManager;
import common.intercom.ClientIntercomManager;
import common.intercom.IntercomManager;
import common.log.ConsoleLoggaHandler;
import common.log.GUIHandler;
import common.log.Logga;
import common.mail.Mailer;
import common.name.Format;
import common.name.Name;
import common.name.composite.CompositeName;
import common.postbox.Postbox;
import common.prosperworks.ClientCopperManager;
import common.prosperworks.CopperManager;
import common.push.PushManager;
import common.pusher.ClientPusherManager;
import common.pusher.PusherManager;
import common.search.manager.SearchManager;
import common.server.SocketThread;
import common.session.SessionManager;
import common.sms.SMSSender;
import common.solidtango.ClientSolidTangoManager;
import common.solidtango.SolidTangoManager;
import common.sportway.ClientSportWayManager;
import common.sportway.SportWayManager;
import common.streamify.ClientStreamifyManager;
import common.streamify.StreamifyManager;
import common.stripe.SafeStripeManager;
import common.stripe.StripeManager;
import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;
import common.transit.TransitManager;

import db.Database;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.Setting;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;
import modules.cup.usercup.tasks.GetEnvironmentTask;
import modules.cup.wrap.CupCurrency;
import modules.cup.wrap.MatchCache;
import modules.notify.iface.SubscriptionManager;
import modules.regman.impl.forms.FormImpl;
import modules.web.api.ApiManager;
import modules.web.api.ClientApiManager;

import renterio.contacts.ContactsParts;
import renterio.cup.LotPart;
import renterio.location.LocationPart;
import renterio.lodging.LodgingPart;
import renterio.main.FancyMainProgramPart;
import renterio.main.ProgramPart;
import renterio.regman.form.FormDesignerPart;
import renterio.result.ResultProgramPart;
import renterio.schedulenew.bundle.cupmanager.SchedulingPart;
import renterio.schedulenew.bundle.referee.RefereePart;
import renterio.version.VersionPart;

public class TestContext extends Context{
	
	/**
	 * Read and written only through setIsTesting and isTesting; no other method in this class
	 * consults it.
	 */
	private boolean testing;
	/**
	 * All three ids start at zero until a setter runs, and no range check is applied, so any int,
	 * negative included, is stored as given.
	 */
	private int userId, languageId, cupId;
	/**
	 * Defaults to true, the same default ThreadContextMap.ThreadContext uses for its own
	 * readInBulk field.
	 */
	private boolean readInBulk = true;
	
	/**
	 * Each construction calls addHandler twice on the shared Logga.get() instance, once with a
	 * console handler and once with a GUI handler built with false, and then calls
	 * FormImpl.allowPending(true).
	 */
	public TestContext(){
		Logga.get().addHandler(new ConsoleLoggaHandler());
		Logga.get().addHandler(new GUIHandler(false));
		FormImpl.allowPending(true);
	}
	
	/**
	 * Reports success without using host or port, so a caller that gates on open proceeds at once.
	 */
	public boolean open(String host, int port) {
		return true;
	}
	
	/**
	 * The connector is ignored; this context keeps no connector field.
	 */
	public void setClientConnector(ClientConnector connector){
	}

	/**
	 * Builds a new array of ten fresh part instances on every call without reading the cup
	 * argument, so every cup, null included, gets the same parts in this order.
	 */
	@Override
	public ProgramPart[] getProgramParts(Cup cup) {
		return new ProgramPart[] {
				new FancyMainProgramPart(),
				new FormDesignerPart(),
				new ContactsParts(),
				new LocationPart(),
				new LodgingPart(),
				new LotPart(),
				new SchedulingPart(),
				new RefereePart(),
				new ResultProgramPart(),
				new VersionPart()
		};
	}
	
	/**
	 * Always false, so no update run is requested through this context.
	 */
	@Override
	public boolean shouldRunUpdate(){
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

	/**
	 * A new anonymous Cup is built on each call, so two calls never return the same object. Its
	 * equals always returns false, even when given itself, and getId returns 0 whatever the cupId
	 * field holds.
	 */
	@Override
	public Cup getCup() {
		 return new Cup(){

			@Override
			public int getId() {
				return 0;
			}

			@Override
			public boolean equals(Entity e) {
				return false;
			}

			@Override
			public void remove() {
			}

			// Ignores the name and returns a new Setting each time. Every setter discards its
			// value and every reader reports no value: false, 0 or null.
			@Override
			public Setting getSetting(String name) {
				return new Setting(){

					@Override
					public void setEnum(Enum<?> status) {
					}

					@Override
					public void set(double amount) {
					}

					@Override
					public void set(long value) {
					}

					@Override
					public void set(boolean value) {
					}

					@Override
					public void set(int value) {
					}

					@Override
					public void set(String value) {
					}

					@Override
					public boolean isTrue() {
						return false;
					}

					@Override
					public boolean isTrue(boolean defaultValue) {
						return false;
					}

					@Override
					public boolean isEnum(Enum<?> e) {
						return false;
					}

					@Override
					public boolean hasValue() {
						return false;
					}

					@Override
					public long getLong() {
						return 0;
					}

					@Override
					public Date getDate() {
						return null;
					}

					@Override
					public Integer getInteger() {
						return null;
					}

					@Override
					public int getInt() {
						return 0;
					}

					// Hands back the caller's default unchanged, the only reader here that can
					// yield a non-null enum.
					@Override
					public <E extends Enum<?>> E getEnum(E defaultValue) {
						return defaultValue;
					}

					@Override
					public <E extends Enum<?>> E getEnum(Class<E> cl) {
						return null;
					}
					
					// Passes the result of get(), which is always null here, to
					// Util.toEnumListStrict, so the outcome is whatever that helper returns for a
					// null string.
					@Override
					public <T extends Enum<T>> List<T> getEnumList(Class<T> enumClass) {
						return Util.toEnumListStrict(get(), enumClass);
					}
					
					// Joins the list with commas and hands it to set(String), which discards it,
					// so a later getEnumList does not see the list.
					@Override
					public <T extends Enum<T>> void setEnumList(List<T> enumList) {
						this.set(Util.join(enumList, ","));
					}

					@Override
					public double getDouble() {
						return 0;
					}

					@Override
					public String get() {
						return null;
					}

					@Override
					public void clear() {
					}

					// Returns null rather than a wrapper, so a chained call such as safe().get()
					// throws NullPointerException.
					@Override
					public Setting safe() {
						return null;
					} 
					
				};
			}

			// Delegates with the constant's name, so getSetting(X) and getSetting("X") behave
			// alike. A null enum throws NullPointerException at e.name().
			@Override
			public Setting getSetting(Enum e) {
				return getSetting(e.name());
			}

			// Returns a new empty CompositeName on each call, while getNameString returns the
			// empty string; setName changes neither.
			@Override
			public Name getName() {
				return new CompositeName();
			}

			@Override
			public String getNameString() {
				return "";
			}

			@Override
			public void setName(String name) {
			}

			@Override
			public String getAlphaName() {
				return null;
			}

			@Override
			public void setAlphaName(String alphaName) {
			}

			@Override
			public String getSMSName() {
				return null;
			}

			@Override
			public void setSMSName(String smsName) {
			}

			@Override
			public ResultPresentation getResultPresentation() {
				return null;
			}

			@Override
			public void setResultPresentation(ResultPresentation pres) {
			}

			@Override
			public Language getDefaultLanguage() {
				return null;
			}

			@Override
			public void setDefaultLanguage(Language lang) {
			}

			@Override
			public Language getAdminLanguage() {
				return null;
			}

			@Override
			public void setAdminLanguage(Language lang) {
			}

			@Override
			public void updateDefaultLanguage(Language newlang) {
			}

			@Override
			public List<Language> getLanguages() {
				return null;
			}

			@Override
			public void addLanguage(Language lang) {
			}

			@Override
			public void removeLanguage(Language lang) {
			}

			@Override
			public PackageSizes getPackageSize() {
				return null;
			}

			@Override
			public void setPackageSize(PackageSizes size) {
			}

			@Override
			public boolean isDemo() {
				return false;
			}

			@Override
			public void setIsDemo(boolean demo) {
			}

			@Override
			public boolean isHidden() {
				return false;
			}

			@Override
			public void setIsHidden(boolean hidden) {
			}

			@Override
			public Format getFormats() {
				return null;
			}

			@Override
			public void setFormat(String string, String format) {
			}

			// The collection getters here return null, not empty lists, so iterating their results
			// without a null check throws NullPointerException.
			@Override
			public List<SubCup> getSubCups() {
				return null;
			}

			@Override
			public List<Edition> getEditions() {
				return null;
			}

			@Override
			public Edition getLatestPublishedEdition() {
				return null;
			}

			@Override
			public Edition getLatestEdition() {
				return null;
			}

			@Override
			public List<Tuple<Edition, SubCup>> getTournaments(EditionStatusTags tag) {
				return null;
			}

			@Override
			public int getCupmunity() {
				return 0;
			}

			@Override
			public void setCupmunity(int id) {
			}

			@Override
			public String getFacebookLikeUrl() {
				return null;
			}

			@Override
			public void setFacebookLikeUrl(String url) {
			}

			// Every module check answers false, so code that branches on has or uses always takes
			// the module-absent path.
			@Override
			public boolean has(Modules module) {
				return false;
			}

			@Override
			public boolean has(String module) {
				return false;
			}

			@Override
			public boolean uses(Modules module) {
				return false;
			}

			@Override
			public boolean uses(String module) {
				return false;
			}

			@Override
			public void addModule(Modules module) {
			}

			@Override
			public void removeModule(Modules module) {
			}

			@Override
			public void useModule(Modules module) {
			}

			@Override
			public void dontUseModule(Modules module) {
			}

			@Override
			public List<Modules> getUsedModules() {
				return null;
			}

			@Override
			public Currency getDefaultCurrency() {
				return null;
			}

			@Override
			public void setDefaultCurrency(Currency currency) {
			}

			@Override
			public List<CupCurrency> getCurrencies() {
				return null;
			}

			@Override
			public CupCurrency addCurrency(Currency currency) {
				return null;
			}

			@Override
			public void removeCurrency(Currency currency) {
			}

			@Override
			public LinkTo getLinkTo() {
				return null;
			}

			@Override
			public void setLinkTo(LinkTo linkTo) {
			}

			@Override
			public CupType getCupType() {
				return null;
			}

			@Override
			public void setCupType(CupType cupType) {
			}

			@Override
			public String getEmail() {
				return null;
			}

			@Override
			public void setEmail(String email) {
			}

			@Override
			public String getMailSenderName() {
				return null;
			}

			@Override
			public void setMailSenderName(String n) {
			}

			@Override
			public String getMailSenderAlphaName() {
				return null;
			}

			@Override
			public void setMailSenderAlphaName(String n) {
			}

			@Override
			public Edition getLatestPublishedEdition(EditionStatusTags tag) {
				return null;
			}

			// Returns null; the context's getCurrentEnvironment instead obtains an environment by
			// running GetEnvironmentTask.
			@Override
			public Environment getEnvironment() {
				return null;
			}

			@Override
			public void setEnvironment(Environment env) {
			}

			@Override
			public int getCommonId() {
				return 0;
			}

			@Override
			public void setCommonId(int commonId) {
			}

			// Admin lookups return null and both hasResource variants return false, so every
			// permission check made through this cup denies.
			@Override
			public CupAdmin getAdminInfo(User user) {
				return null;
			}

			@Override
			public List<CupAdmin> getAdmins(boolean onlyActive) {
				return null;
			}

			@Override
			public boolean hasResource(User user, Resources res) {
				return false;
			}

			@Override
			public List<CupAdmin> getAdmins() {
				return null;
			}

			@Override
			public String getTwitterUsername() {
				return null;
			}

			@Override
			public void setTwitterUsername(String username) {
				
			}

			@Override
			public String getInstagramUserId() {
				return null;
			}

			@Override
			public void setInstagramUserId(String id) {
			}

			@Override
			public List<String> getInstagramTags() {
				return null;
			}

			@Override
			public void setInstagramTags(List<String> tags) {
				
			}

			@Override
			public String getGoogleAnalyticsCode() {
				return null;
			}

			@Override
			public void setGoogleAnalyticsCode(String code) {
				
			}

			@Override
			public boolean hasResource(User user, String res) {
				return false;
			}

			@Override
			public String getPhone() {
				return null;
			}

			@Override
			public void setPhone(String phone) {
			}

			@Override
			public void setCustomMatchnumberScheme(MatchnumberSchemes scheme) {
				
			}
			
			@Override
			public MatchnumberSchemes getCustomMatchnumberScheme() {
				return null;
			}

			@Override
			public void setBotCommentScheme(BotCommentSchemes scheme) {
				
			}

			@Override
			public BotCommentSchemes getBotCommentScheme() {
				return null;
			}

			@Override
			public TimeZone getTimeZone() {
				return null;
			}

			@Override
			public long getCreated() {
				return 0;
			}

			@Override
			public String getFacebookPixelID() {
				return null;
			}

			@Override
			public void setFacebookPixelID(String code) {
				
			}

			@Override
			public String getUrl() {
				return null;
			}

			@Override
			public Nation getNation() {
				return null;
			}

			@Override
			public Organizer getOrganizer() {
				return null;
			}

			@Override
			public void setOrganizer(Organizer organizer) {
				
			}

			@Override
			public String getPrivacyPolicyUrl(Language selectedLanguage) {
				return null;
			}

			@Override
			public boolean hasPrivacyPolicy() {
				return false;
			}

			@Override
			public PrivacyPolicyStrategy getPrivacyPolicyStrategy() {
				return null;
			}

			@Override
			public void setPrivacyPolicyStrategy(PrivacyPolicyStrategy pps) {
				
			}

			@Override
			public String getCupManagerPrivacyPolicyUrl(Language language) {
				return null;
			}

			@Override
			public CupAdmin getPrimaryAdmin() {
				return null;
			}

			@Override
			public Language getEnglishOrDefaultLanguage() {
				return null;
			}
		};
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

	/**
	 * Returns null, like the other back-end service getters below; code reaching these services
	 * through this context must guard against null.
	 */
	@Override
	public Database getDatabase() {
		return null;
	}

	@Override
	public FileManager getFileManager() {
		return null;
	}

	@Override
	public Mailer getMailer() {
		return null;
	}

	@Override
	public SMSSender getSMSSender() {
		return null;
	}

	@Override
	public CacheManager getCacheManager() {
		return null;
	}

	/**
	 * Creates a new TaskManager on each call that overrides only runUnhandled, so a task runs at
	 * once on the calling thread.
	 */
	@Override
	public TaskManager getTaskManager() {
		return new TaskManager(){

			// Runs the task synchronously with a TaskListener whose lock, unlock and both login
			// calls do nothing. Exceptions thrown by the task propagate unchanged to the caller.
			@Override
			public <T extends TaskResult> T runUnhandled(final Task task, final ClientTaskListener listener) throws Exception {
				TaskResult result = task.run(new TaskListener(){

					@Override
					public void unlock() {
					}

					// Forwards each result together with its task to the listener given to
					// runUnhandled; if that listener is null, the first notify from the task
					// throws NullPointerException.
					@Override
					public void notify(TaskResult result) throws Exception {
						listener.notify(task, result);
					}

					@Override
					public void login(SocketThread.ClientTypes type) {
					}

					@Override
					public void login(int userId, SocketThread.ClientTypes type) {
					}

					@Override
					public void lock() {
					}
					
				});
				// Unchecked cast to the caller's type parameter: a mismatch surfaces as
				// ClassCastException where the caller uses the value, not here.
				return (T)result;
			}
			
		};
	}

	@Override
	public SearchManager getSearchManager() {
		return null;
	}

	@Override
	public MatchCache getMatchCache() {
		return null;
	}

	@Override
	public SubscriptionManager getSubscriptionManager() {
		return null;
	}

	@Override
	public SessionManager getSessionManager() {
		return null;
	}

	@Override
	public Postbox getPostbox() {
		return null;
	}
	
	/**
	 * Only stores the flag; no other method of this context reads it.
	 */
	public void setIsTesting(boolean testing){
		this.testing = testing;
	}
	
	public boolean isTesting(){
		return testing;
	}

	@Override
	public PushManager getPushSender() {
		return null;
	}

	@Override
	public TransitManager getTransitManager() {
		return null;
	}

	/**
	 * Always true, so any caller that checks for a developer context treats this one as such.
	 */
	@Override
	public boolean isDeveloperContext() {
		return true;
	}

	@Override
	public HappeningManager getHappeningManager() {
		return null;
	}

	@Override
	public UserCupManager getUserCupManager() {
		return null;
	}
	
	/**
	 * Goes through the static TaskManager.me() rather than getTaskManager() to run
	 * GetEnvironmentTask. A non-ObjectResult result makes the cast throw ClassCastException, and a
	 * null result throws NullPointerException at getResult.
	 */
	@Override
	public Cup.Environment getCurrentEnvironment(){
		ObjectResult or = (ObjectResult)TaskManager.me().run(new GetEnvironmentTask());
		return (Cup.Environment)or.getResult();
	}

	/**
	 * This getter and the ones after it build a new manager instance on every call, so nothing one
	 * instance holds is seen by the next call's instance.
	 */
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

	/**
	 * Returns a SafeStripeManager, whereas the neighbouring getters return client variants.
	 */
	@Override
	public StripeManager getStripeManager() {
		return new SafeStripeManager();
	}

	@Override
	public StreamifyManager getStreamifyManager() {
		return new ClientStreamifyManager();
	}
}
