/*
 * Represents a user account loaded from public.users. The stored password is an MD5 digest of the
 * user's id joined to the plain password. The plain text is held only in memory, and only after
 * setPassword has been called on this instance. Login and access events are written to the log
 * tables through queries marked with the log taint, and read back through queries cached under
 * that same taint. The setters change the field and then persist the new value through set or
 * easySet.
 */
package modules.common.impl;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.privileges.HierarchyGuard;
import common.translation.TranslationManager;

import db.DataSet;
import db.Query;

import java.util.Date;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.common.iface.User;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;

@NoCup 
@EntityTable("public.users")
@Taint(Taints.user)
@Cached(Taints.user)
public class UserImpl extends EntityImpl implements User {
	private static final long serialVersionUID = -7725961208282878052L;

	/**
	 * Loads a single user by id.
	 */
	@Cached(Taints.user_id) @CachedId(0)
	public final static Query SQL	= new Query(UserImpl.class, 0, 
			  "SELECT * FROM entityView_users \n" +
			  "\tWHERE id=%d\n"
			);

	@Taint(Taints.log)
	private final static Query logLogin			= new Query(UserImpl.class, 5,
			"SELECT public.logLogin(0, %d, '%s', '%s')\n"
			);

	@Cached(Taints.log)
	private static Query getLoginCount	= new Query(UserImpl.class, 6, 
			"SELECT count(*) FROM public.loginLog WHERE userId = %d\n"
			);

	@Cached(Taints.log)
	private static Query getLastLogin	= new Query(UserImpl.class, 7,
				"SELECT MAX(loginDate) FROM public.loginLog WHERE userId = %d"
			);
	
	@Cached(Taints.log)
	private static Query getLoginCountAfterDate	= new Query(UserImpl.class, 8, 
				"SELECT count(*) FROM public.loginLog WHERE userId = %d\n" +
				" and loginDate > %tQ"
			);
	
	@Cached(Taints.log)
	private static Query getPreviousLogin = new Query(UserImpl.class, 9,
			"SELECT loginDate FROM public.loginLog WHERE userId = %d ORDER BY loginDate DESC LIMIT 1 OFFSET %d"
			);
	
	@Cached(Taints.log)
	private static Query getFirstLogin	= new Query(UserImpl.class, 10,
			"SELECT MIN(loginDate) FROM public.loginLog WHERE userId = %d"
			);
	
	/**
	 * Matches email without regard to case and leaves out rows whose email is empty.
	 */
	@Cached(Taints.user)
	private static Query query_byEmail	= new Query(UserImpl.class, 11,
				"SELECT * FROM entityview_users WHERE lower(email) = lower('%s') AND email != ''"
			);
	
	@Cached(Taints.log)
	private static Query getLoginCountForContext	= new Query(UserImpl.class, 12, 
			"SELECT count(*) FROM public.loginLog WHERE userId = %d AND context = '%s'"
			);
	
	
	/**
	 * The edition and cup ids are inserted through %s rather than %d, so that logAccess can pass
	 * the literal text NULL.
	 */
	@Taint(Taints.log)
	private static final Query logUserAccess = new Query(UserImpl.class, 13,
			"INSERT INTO user_accessLog (userId, context, editionId, cupId, languageId) "+ 
			" VALUES (%d, '%s', %s, %s, %d) "
			);
	
	@Cached(Taints.log)
	private static final Query query_userAccessLog_forEdition = new Query(UserImpl.class, 14, 
			"SELECT accessDate FROM user_accessLog WHERE userId = %d AND context = '%s' AND editionId = %d"
			);
	
	@Cached(Taints.log)
	private static final Query query_getLastUsedClientLanguage	= new Query(UserImpl.class, 15, 
			"SELECT languages.* FROM user_accessLog " +
			"LEFT JOIN languages ON languages.id = languageId " +
			"WHERE userId = %d ORDER BY accessDate DESC LIMIT 1"
			);
	

	
	/**
	 * The identifier is treated as an email address and looked up through query_byEmail.
	 */
	public static User getUser(String ident) {
		return (User) query_byEmail.getEntity(ident);
	}
	
	public static User construct(String email) {
		return EntityFactory.construct(UserImpl.class, email);
	}
	
	
	private String password;
	/**
	 * Not read by the constructor, so for a freshly loaded user getPassword returns null until
	 * setPassword runs.
	 */
	private String plainPassword;
	private boolean hasReceivedPassword;
	private UserArenaStrategy userArenaStrategy;
	private String email;
	
	
	public UserImpl(DataSet ds) {
		super(ds);
		password = ds.getString("password");
		hasReceivedPassword = ds.isTrue("hasReceivedPassword");
		userArenaStrategy = ds.getEnum("userArenaStrategy", UserArenaStrategy.All);
		email = ds.getString("email");
	}

	@Override
	public String getPassword() {
		return plainPassword;
	}

	/**
	 * The id serves as a salt: for id 42 and password "abc", the stored value is md5("42abc").
	 * testPassword repeats this exact formula to check a password.
	 */
	@Override
	public void setPassword(String pwd) {
		password = Util.md5(id + pwd);
		plainPassword = pwd;
		set("users", "password", password);
	}
	
	@Override
	public Language getLastUsedClientLanguage()	{
		return (Language) query_getLastUsedClientLanguage.getEntity(this);
	}

	/**
	 * A configured master password is accepted for every user before the user's own digest is
	 * checked.
	 */
	@Override
	public boolean testPassword(String password) {
		Password pw = PasswordManager.get(PasswordManager.PasswordDomain.master);
		if (pw != null && Util.equals(pw.getPassword(), password)) {
			return true;
		}
		return this.password.equals(Util.md5(id + password));
	}

	@Override
	public void logLogin(LoginContext context, String userAgent) {
		logLogin.runQuery(this, "" + context, userAgent);
	}
	
	/**
	 * Nothing is logged for users that HierarchyGuard counts as god. A null edition or cup id is
	 * written as SQL NULL, and the language comes from the current TranslationManager setting.
	 */
	@Override
	public void logAccess(LoginContext ctx, Integer editionId, Integer cupId) {
		if (HierarchyGuard.isGod(this)) {
			return; 
		}
		logUserAccess.executeQuery(this, ctx, 
				editionId == null ? "NULL" : "" + editionId,
				cupId == null ? "NULL" : "" + cupId,
				TranslationManager.getLanguage()
				);
	}
	
	@Override
	public void logAccess(LoginContext ctx, Edition edition) {
		logAccess(ctx, edition.getId(), edition.getCup().getId());
	}
	
	/**
	 * True if at least one access row exists for this user, context and edition.
	 */
	@Override
	public boolean hasAccessed(LoginContext ctx, Edition edition) {
		return query_userAccessLog_forEdition.exist(this, ctx, edition.getId());
	}

	/**
	 * The cupAdmin part is computed lazily, using the cup of the current Context at the moment the
	 * name is read. hasReceivedPassword is encoded only by presence: an empty string when true,
	 * null when false.
	 */
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("email", getEmail());
		// Yields the cup-admin name for this email if there is one, a translated staff placeholder
		// with an empty email for god users, and otherwise null.
		name.add("cupAdmin", new NameHolder() {
			@Override
			public Name get() {
				CupAdmin admin = CupAdmin.getCupAdmin(Context.getContext().getCup(), UserImpl.this.getEmail());
				if (admin != null) {
					return admin.getName();
				}
				
				if (HierarchyGuard.isGod(UserImpl.this)) {
					CompositeName name = new CompositeName();
					name.add("name", common.T.T("Cup Managers personal"));
					name.add("email", "");
					return name;
				}
				return null;
			}
			
		});
		
		name.add("password", getPassword());
		name.add("hasReceivedPassword", hasReceivedPassword ? "" : null);
		return name;
	}
	
	
	@Override
	public Date getLastLogin() {
		return new Date(getLastLogin.getLongValue(this));
	}
	
	/**
	 * The query sorts logins newest first and skips offset rows, so offset 1 returns the login
	 * before the latest one. The latest login is covered by getLastLogin, which is why values
	 * below 1 are rejected.
	 */
	@Override
	public Date getPreviousLogin(int offset) {
		if (offset < 1) {
			throw new RuntimeException("Offset has to be >= 1");
		}
		return new Date(getPreviousLogin.getLongValue(this, offset));
	}
	
	@Override
	public int getLoginCount() {
		return getLoginCount.getIntValue(this);
	}
	
	@Override
	public int getLoginCount(LoginContext lc) {
		return getLoginCountForContext.getIntValue(this, lc);
	}

	/**
	 * Counts only logins strictly after the date, which %tQ formats as milliseconds since the
	 * epoch.
	 */
	@Override
	public int getLoginCount(Date date) {
		return getLoginCountAfterDate.getIntValue(this, date);
	}
	
	@Override
	public Date getFirstLogin() {
		return new Date(getFirstLogin.getLongValue(this));
	}
	
	
	
	/**
	 * Prints the cache taint that EntityFactory derives for this class.
	 */
	public static void main(String[] args) {
		System.out.println(EntityFactory.getTaint(UserImpl.class));
	}

	@Override
	public boolean hasReceivedPassword() {
		return hasReceivedPassword;
	}
	
	/**
	 * Writes to the database only on the first change; later calls do nothing.
	 */
	@Override
	public void setReceivedPassword() {
		if (!hasReceivedPassword) {
			hasReceivedPassword = true;
			set("users", "hasReceivedPassword", hasReceivedPassword);
		}
	}
	
	@Override
	public String getEmail() {
		return email;
	}
	
	
	public void setEmail(String email) {
		easySet("email", email);
	}

	
	@Override
	public UserArenaStrategy getUserArenaStrategy() {
		return userArenaStrategy;
	}
	
	/**
	 * Persists the enum by its name, and only when the value actually changes.
	 */
	@Override
	public void setUserArenaStrategy(UserArenaStrategy strategy) {
		if (userArenaStrategy != strategy) {
			userArenaStrategy = strategy;
			set("users", "userArenaStrategy", userArenaStrategy.name());
		}
	}


	
	
}
