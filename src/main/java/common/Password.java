package common;

import java.util.HashMap;
import java.util.Map;

/**
 * One password entry of a PasswordManager domain: a user name, a password and the named data
 * values read from the entry's child elements.
 */
public class Password {

	private PasswordManager.PasswordDomain domain;
	private String username;
	private String password;
	private Map<String, String> data = new HashMap<String, String>();

	public Password(PasswordManager.PasswordDomain domain, String username, String password) {
		this.domain = domain;
		this.username = username;
		this.password = password;
	}

	public void addData(String key, String value) {
		data.put(key, value);
	}

	/**
	 * Merges an entry of a later file over this one: its data replace ours key by key, and its
	 * user name and password replace ours where they are given.
	 */
	public void addAll(Password other) {
		if (!Util.isNullOrEmpty(other.username))
			username = other.username;
		if (!Util.isNullOrEmpty(other.password))
			password = other.password;
		data.putAll(other.data);
	}

	public String getData(String key) {
		return data.get(key);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
