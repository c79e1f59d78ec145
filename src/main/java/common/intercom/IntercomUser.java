/*
 * Serializable payload describing one Intercom user: identity fields, custom attributes, and
 * company links to add or remove. Callers pick a constructor by what they know and chain
 * addCompany and removeCompany. makePlatformString produces the text for the platform attribute.
 */
package common.intercom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Registers/updates a user in intercom
 */
public class IntercomUser implements Serializable {
	private static final long serialVersionUID = 7724768782851653593L;

	/**
	 * Describes the Java version, OS and architecture this runs on
	 */
	public static String makePlatformString() {
		// Example: os.name Linux and os.arch amd64 give "Java <version> on linux (amd64)"; the
		// Java version keeps its original case.
		String osName = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch").toLowerCase();
		String javaVersion = System.getProperty("java.version");

		return String.format("Java %s on %s (%s)", javaVersion, osName, osArch);

	}

	public static class IntercomUserCustomAttributes implements Serializable {
		private static final long serialVersionUID = 1619709986822123266L;
		public final String tournament_roles;
		public final int logins;
		public final int applogins;
		public final String client_language;
		public final String platform;
		/**
		 * Unlike the other attributes it is not final, so it can be reassigned after construction.
		 */
		public int cupman_user_id;

		public IntercomUserCustomAttributes(String sportRoles, int logins, int applogins, String client_language_code, String platformString, int cmUserId) {

			this.tournament_roles = sportRoles;
			this.logins = logins;
			this.applogins = applogins;
			this.client_language = client_language_code;
			this.platform = platformString;
			this.cupman_user_id = cmUserId;
		}
		
		
		// Onboarding fields that may need to be updated
		public boolean onboarding_unsubscribed;
		/**
		 * Both onboarding fields start as false and null; no constructor sets them.
		 */
		public String onboard_unsubscribe_url;
	}

	public static class IntercomUserCompany implements Serializable {

		private static final long serialVersionUID = 9045399593010094528L;
		public final int company_id;
		/**
		 * Boxed so it has three states: null from the one-argument constructor, or the true or
		 * false passed to the other.
		 */
		public final Boolean remove;

		public IntercomUserCompany(int cupId, boolean remove) {
			this.company_id = cupId;
			this.remove = remove;
		}

		public IntercomUserCompany(int cupId) {
			this.company_id = cupId;
			this.remove = null;
		}
	}

	public String email;
	public String name;
	public String phone;
	public IntercomUserCustomAttributes custom_attributes;

	public List<IntercomUserCompany> companies;

	public IntercomUser(int id, String email, String phone, String name, String roles, int logins, int applogins) {
		this.email = email;
		// Blank values become null, e.g. "  " for phone; email is stored as given.
		this.phone = StringUtils.trimToNull(phone);
		this.name = StringUtils.trimToNull(name);
		this.custom_attributes = new IntercomUserCustomAttributes(roles, logins, applogins, null, null, id);
	}

	/**
	 * Login variant: sets language and platform, but leaves roles, name and phone null.
	 */
	public IntercomUser(int id, String email, int loginCount, int applogins, String clientLanguageCode, String platformString) {
		this.email = email;
		this.custom_attributes = new IntercomUserCustomAttributes(null, loginCount, applogins, clientLanguageCode, platformString, id);
	}

	/**
	 * Email only; custom_attributes and companies stay null.
	 */
	public IntercomUser(String email) {
		this.email = email;
	}

	/**
	 * Creates the list on first use and appends to it; adding cup 7 twice yields two entries.
	 */
	public IntercomUser addCompany(int cupId) {
		if (companies == null)
			companies = new ArrayList<IntercomUserCompany>();
		companies.add(new IntercomUserCompany(cupId));
		return this;
	}

	/**
	 * Removal is requested by appending an entry with remove set to true, not by deleting an
	 * earlier entry, so the list can hold both kinds for one cup.
	 */
	public IntercomUser removeCompany(int cupId) {
		if (companies == null)
			companies = new ArrayList<IntercomUserCompany>();

		companies.add(new IntercomUserCompany(cupId, true));
		return this;
	}

}
