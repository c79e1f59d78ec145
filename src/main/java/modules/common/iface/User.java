/*
 * Declares a user account with a password that can be set and tested, a flag for whether it was
 * received, a name, an email and an arena strategy. Logins and accesses are logged per
 * LoginContext and per Edition. Login counts by context or date, first, last and earlier login
 * dates and hasAccessed read from that record.
 */
package modules.common.iface;

import common.T;
import common.name.Name;

import java.util.Date;

import modules.cup.iface.Edition;

public interface User extends Entity {

	public void setPassword(String password);
	public String getPassword();

	public boolean testPassword(String password);

	public boolean hasReceivedPassword();
	public void setReceivedPassword();

	public Name getName();

	public UserArenaStrategy getUserArenaStrategy();

	public void setUserArenaStrategy(UserArenaStrategy userArenaStrategy);

	public void logLogin(LoginContext context, String deviceId);

	public void logAccess(LoginContext context, Integer id, Integer cupId);
	public void logAccess(LoginContext context, Edition edition);

	int getLoginCount();

	int getLoginCount(LoginContext context);

	int getLoginCount(Date date);

	public Date getLastLogin();

	public Date getPreviousLogin(int index);

	public Date getFirstLogin();

	public String getEmail();

	/**
	 * Whether the user works with all arenas or a limited set.
	 */
	public static enum UserArenaStrategy {
		All(T.T("Alla arenor")),
		Limited(T.T("Begränsad")),
		;
		private String label;
		private UserArenaStrategy(String label){
			this.label = label;
		}

		/**
		 * Returns the label passed through T.T, not the constant name, so printing a value shows
		 * that label.
		 */
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Where a login or access happened, passed to logLogin, logAccess, getLoginCount and
	 * hasAccessed.
	 */
	public static enum LoginContext{
		Web,
		Application,
		;
	}

	public boolean hasAccessed(LoginContext context, Edition edition);

	public Language getLastUsedClientLanguage();
}
