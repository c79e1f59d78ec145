/*
 * Holds credentials for each PasswordDomain, read lazily from up to three XML files in the working
 * directory on the first get or getAll call. Each file is parsed into its own map and then merged
 * into the shared static map, which is never reloaded afterwards. get returns the first entry for
 * a domain and getAll returns the whole merged list. Both methods are synchronized, so only one
 * thread runs the load.
 */
package common;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PasswordManager {
	
	public enum PasswordDomain {
		database,
		system,
		regman,
		mail,
		sms,
		ftp,
		listen,
		main,
        webserver,
        facebook,
        APNS,
        GCM,
		master,
		resrobot,
        googlemaps,
        instagram,
        pusher,
        sportway,
        superinvite,
        payex,
        stripe,
        intercom,
        telavox,
		certapi,
		fastlane,
		copper
	}
	
	/**
	 * Null until the first get or getAll call.
	 */
	private static Map<PasswordDomain,List<Password>> passwords;
	
	/**
	 * The map is created before any file is read, so a run where every file is missing still
	 * leaves an empty, non-null map.
	 */
	private static void load() {
		PasswordManager.passwords = new HashMap<PasswordDomain, List<Password>>();
		load("passwords.default.xml"); //Load defaults
		load("passwords.secret.xml");
        load("passwords.xml"); //Loaded last and merged into the earlier ones.
	}
	
	/**
	 * A missing file returns before the merge step. Any exception while parsing is caught and
	 * ignored, and whatever was collected up to that point is still merged.
	 */
	private static void load(String filename) {
		HashMap<PasswordDomain, List<Password>> _passwords = new HashMap<PasswordDomain, List<Password>>();
		try {
			if (!new File(filename).exists())
				return; // Do nothing if file doesn't exist.
			
			Document d = Util.parse(new FileInputStream(filename));
			for (PasswordDomain domain : PasswordDomain.values()) {
				if (!_passwords.containsKey(domain))
					_passwords.put(domain, new ArrayList<Password>());
				
				// Only the first element named after the domain is read. Each password element
				// found anywhere below it becomes an entry, with its child elements stored as name
				// and text data.
				NodeList nl = d.getElementsByTagName(domain.name());
				if (nl.getLength() > 0) {
					Element e = (Element)nl.item(0);
					nl = e.getElementsByTagName("password");
					for (int i = 0; i < nl.getLength(); i++) {
						Element pw = (Element)nl.item(i);
						
						Password password = new Password(domain, pw.getAttribute("username"), pw.getAttribute("password"));

						NodeList data = pw.getChildNodes();
						for (int j = 0; j < data.getLength(); j++) {
							if (data.item(j) instanceof Element)
								password.addData(data.item(j).getNodeName(), data.item(j).getTextContent());
						}
						
						_passwords.get(domain).add(password);
					}
				}
			}
		} catch (Exception e) {
		}
		
		// Merge
		
		for (PasswordDomain key : _passwords.keySet()) {
			List<Password> news = _passwords.get(key);
			if (news == null)
				news = new ArrayList<Password>();
			
			List<Password> existing = passwords.get(key);
			if (existing == null)
				existing = new ArrayList<Password>();
			
			// Entries are merged by position. Example: with 2 existing entries and 3 new ones, the
			// first two existing entries absorb the matching new ones through addAll and the third
			// new one is appended. Existing entries beyond the new list are kept as they are.
			for (int i = 0; i < Math.max(news.size(), existing.size()); i++) {
				Password _new = Util.listGet(news, i);
				Password _existing = Util.listGet(existing, i);
				if (_existing != null && _new != null) {
					_existing.addAll(_new);
				} else if (_existing == null) {
					existing.add(_new);
				}
					
			}
			
			passwords.put(key, existing);
		}
	}

	public synchronized static Password get(PasswordDomain domain) {
		if (passwords == null)
			load();
		
		List<Password> pws = passwords.get(domain);
		if (pws == null || pws.isEmpty())
			return null;
		else
			return pws.get(0);
	}
	
	public synchronized static List<Password> getAll(PasswordDomain domain) {
		if (passwords == null)
			load();
		
		// Null for a domain when no file was parsed far enough to add a list for it.
		return passwords.get(domain);
	}

	public static void main(String[] args) {
		load();
	}
	
}
